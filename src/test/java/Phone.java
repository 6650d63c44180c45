import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.Layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the game in the headless emulator, as a phone starts it, and plays keys on
 * its canvas. One phone a test JVM.
 */
public class Phone {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
					System.getProperty("device", "game176/device.xml"), "TheMidlet" });
			for (int i = 0; i < 200 && canvas == null; i++) {
				Object midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet instanceof TheMidlet
						&& Display.getDisplay((TheMidlet) midlet).getCurrent() instanceof GameCanvas)
					canvas = (GameCanvas) Display.getDisplay((TheMidlet) midlet).getCurrent();
				else
					Thread.sleep(50);
			}
			canvas.setFrameDelay(10);
		}
		return canvas;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the check holds, at most ten seconds. */
	static boolean waitFor(Check check) throws Exception {
		return waitFor(check, 1000);
	}

	static boolean waitFor(Check check, int tries) throws Exception {
		for (int i = 0; i < tries; i++) {
			synchronized (canvas.lock) {
				if (check.ok())
					return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	static void frames(int n) throws Exception {
		Thread.sleep(n * 15L);
	}

	/** Presses and releases a key between two frames. */
	static void press(int key) throws Exception {
		synchronized (canvas.lock) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
		frames(2);
	}

	/** Holds a key down for some frames, as a player does. */
	static void hold(int key, int frames) throws Exception {
		canvas.keyPressed(key);
		frames(frames);
		canvas.keyReleased(key);
	}

	/** Walks one tile: a first press in a new direction only turns the hero. */
	static void step(int key) throws Exception {
		press(key);
		synchronized (canvas.lock) {
			if (hero().stepCount == 0) {
				canvas.keyPressed(key);
				canvas.keyReleased(key);
			}
		}
		waitFor(() -> hero().stepCount == 0 && hero().state == 0);
	}

	/** True while a talk is open that begins so. */
	static boolean talking(String start) {
		MenuPanel p = panel();
		return p != null && p.state.equals("交谈") && p.text.toString().startsWith(start);
	}

	/** Waits for a talk that begins so, then pages through it until it closes. */
	static void hear(String start) throws Exception {
		assertTrue(start, waitFor(() -> talking(start)));
		closePanel();
	}

	/** Talks on and accepts the quest: the talk ends on the quest screen, which is closed. */
	static void accept(int key, int quest) throws Exception {
		MenuPanel p = talk(key);
		for (int i = 0; i < 20 && !p.state.equals("任务"); i++)
			press(SELECT);
		assertEquals("the talk ends on the quest screen", "任务", p.state);
		assertEquals(quest, GameCanvas.stateFlags[0] >> 16);
		press(SOFT_RIGHT);
		assertTrue(waitFor(() -> canvas.getState() == 3));
	}

	/** How many of the item the bag holds. */
	static int count(Monster m, int item) {
		for (int entry : m.inventory)
			if (entry >> 16 == item)
				return entry & 0xFFFF;
		return 0;
	}

	/** Pages through the open panel with select until it closes. */
	static void closePanel() throws Exception {
		Layer open = layer("PANEL");
		assertNotNull(open);
		for (int i = 0; i < 30 && layer("PANEL") == open; i++)
			press(SELECT);
		assertNotSame(open, layer("PANEL"));
		waitFor(() -> canvas.getState() != 5 && canvas.getState() != 6);
	}

	/** Waits for the main menu. */
	static ImageMenu menu() throws Exception {
		start();
		assertTrue(waitFor(() -> canvas.getState() == 7 && layer("menu") != null));
		return (ImageMenu) layer("menu");
	}

	/** Moves the main menu's selection to the entry and presses select. */
	static void choose(String entry) throws Exception {
		ImageMenu m = menu();
		while (!m.getSelected().equals(entry))
			press(DOWN);
		press(SELECT);
	}

	/** Starts a new game from the main menu and skips the opening story. */
	static void newGame() throws Exception {
		choose("start");
		assertTrue(waitFor(() -> panel() != null && panel().state.equals("开场")));
		press(SOFT_RIGHT);
		assertTrue(waitFor(() -> canvas.getState() == 10 && map().level == 15 && panel() != null));
	}

	/** A new game whose tutorial is skipped with '*': the hero stands in the village. */
	static void village() throws Exception {
		newGame();
		closePanel();
		press('*');
		assertTrue(waitFor(() -> canvas.getState() == 3 && map().level == 0 && hero().stepCount == 0));
	}

	/** Moves the open popup menu's selection to the item and presses select. */
	static void pick(String item) throws Exception {
		MapMenu popup = (MapMenu) layer("TEXTMENU");
		for (int i = 0; i < 10 && !popup.currentItem().equals(item); i++)
			press(DOWN);
		assertEquals(item, popup.currentItem());
		press(SELECT);
	}

	/** Opens a panel from the popup menu that the key opens. */
	static MenuPanel open(int key, String item) throws Exception {
		// a panel that was just closed gives the keys back to play a frame later
		assertTrue(waitFor(() -> canvas.getState() == 3));
		press(key);
		pick(item);
		assertTrue(waitFor(() -> panel() != null && panel().state.equals(item)));
		return panel();
	}

	/** Walks into the one standing there, until its popup menu opens. */
	static void bump(int key) throws Exception {
		canvas.keyPressed(key);
		assertTrue(waitFor(() -> layer("TEXTMENU") != null));
		canvas.keyReleased(key);
	}

	/** Presses a key on the open panel and returns the message it shows. */
	static int message(int key) throws Exception {
		synchronized (canvas.lock) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			return field(panel(), "messageCode");
		}
	}

	/**
	 * Sends the hero through the fade to a cell of a level, as a gate does; he arrives facing the
	 * direction and takes one step in it.
	 */
	static void travel(int level, int x, int y, int direction) throws Exception {
		synchronized (canvas.lock) {
			for (String[] f : new String[][] { { "targetLevel", "" + level }, { "targetX", "" + x }, { "targetY", "" + y } }) {
				java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(f[0]);
				field.setAccessible(true);
				field.setInt(canvas, Integer.parseInt(f[1]));
			}
			hero().direction = direction;
			canvas.setState(24);
		}
		// a boss may start to talk before the arrival step is done
		assertTrue(waitFor(() -> canvas.getState() != 24 && canvas.getState() != 25 && map().level == level
				&& (hero().stepCount == 0 || canvas.getState() == 4)));
	}

	/** Talks to the one standing in the next cell that way and returns the talk's panel. */
	static MenuPanel talk(int key) throws Exception {
		bump(key);
		pick("交谈");
		assertTrue(waitFor(() -> panel() != null && panel().state.equals("交谈")));
		return panel();
	}

	/** Reads a field the game keeps private, such as a panel's selection. */
	static int field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	static MenuPanel panel() {
		return (MenuPanel) layer("PANEL");
	}

	static Monster hero() {
		return (Monster) layer("SP_0");
	}

	static MapMenu map() {
		return (MapMenu) layer("BKMAP");
	}

	/** The live monster nearest to the hero. */
	static Monster nearestMonster() {
		Monster best = null, h = hero();
		synchronized (canvas.lock) {
			for (int i = 0; i < canvas.scene.getCount(); i++) {
				Layer l = canvas.scene.findById(i, false);
				if (l instanceof Monster && l != h && ((Monster) l).monsterType < 50 && ((Monster) l).hp > 0 && (best == null
						|| Math.abs(((Monster) l).posX - h.posX) + Math.abs(((Monster) l).posY - h.posY) < Math.abs(best.posX - h.posX) + Math.abs(best.posY - h.posY)))
					best = (Monster) l;
			}
		}
		return best;
	}

	/**
	 * Walks into the monster, again and again, until it has been struck down. The hero's hp is
	 * topped up between blows, so that the fight ends with the monster's death.
	 */
	static void fight(Monster m) throws Exception {
		for (int i = 0; i < 300 && m.hp > 0; i++) {
			synchronized (canvas.lock) {
				hero().hp = hero().getMaxHp();
			}
			hold(towards(m), 4);
			waitFor(() -> hero().stepCount == 0 && hero().state == 0 || m.hp <= 0, 50);
		}
		assertTrue(m.hp <= 0);
	}

	/** The arrow key that leads from the hero towards the monster. */
	static int towards(Monster m) {
		Monster h = hero();
		int dx = m.posX - h.posX, dy = m.posY - h.posY;
		return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
	}

	/** The actor in the cell the hero faces, found as the game finds it. */
	static Monster ahead() throws Exception {
		synchronized (canvas.lock) {
			Monster h = hero(), actors[] = actors();
			int d = h.chooseDirection(), i = map().getTile(h.getTargetX(d, 4, true), h.getTargetY(d, 4, true), true);
			return actors != null && i > -1 && i < actors.length ? actors[i] : null;
		}
	}

	/** The level's actors; an actor's index is its id on the map. */
	static Monster[] actors() throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("actors");
		f.setAccessible(true);
		return (Monster[]) f.get(canvas);
	}

	/** The hero's tile as x << 16 | y. */
	static int tile() {
		Monster h = hero();
		return h.posX / 24 << 16 | h.posY / 24;
	}

	static Layer layer(String name) {
		synchronized (canvas.lock) {
			return canvas.scene.findByName(name);
		}
	}
}
