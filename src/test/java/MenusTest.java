/*
 * Plays one game started in the village, with methods run in name order and each leaning on the
 * hero, tile and state the previous one left. The path runs through the game menu, the skills and
 * items screens, status and map, the merchant, a quest, the potion key, skill casts at monsters,
 * the elder, and then the main-menu and exit entries. Hero fields are set directly, some under
 * canvas.lock, and back() closes a screen and waits for play. The cast, place and strike helpers
 * hold monsters still and refill the hero so that a cast's effect can be measured.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 to 11 and 14, played in one game from the village: the game menu, the character menu's
 * screens, the merchant, the skills and the potion, the elder. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	/**
	 * T shifts x into the high half of a packed tile, as Phone.tile packs it.
	 */
	static final int T = 1 << 16;

	static void back() throws Exception {
		Phone.press(Phone.SOFT_RIGHT);
		// back waits both for the panel to go and for state 3, because Phone.open needs play
		// resumed before its next key.
		assertTrue(Phone.waitFor(() -> Phone.panel() == null && Phone.canvas.getState() == 3));
	}

	static boolean saved() throws Exception {
		// A save shows as the record store "save100"; listRecordStores returns null when no store
		// exists, hence the null check.
		String[] stores = RecordStore.listRecordStores();
		return stores != null && java.util.Arrays.asList(stores).contains("save100");
	}

	@Test
	public void a_gameMenuContinuesHelpsTogglesSoundAndSaves() throws Exception {
		Phone.village();
		Phone.press(Phone.SOFT_LEFT);
		Phone.pick("继续");
		assertNull(Phone.layer("TEXTMENU"));
		Phone.open(Phone.SOFT_LEFT, "帮助");
		back();
		Phone.press(Phone.SOFT_LEFT);
		// As the code has them, "音效开" leaves soundEnabled at 0 and "音效关" leaves it at 1.
		Phone.pick("音效开");
		assertEquals(0, Monster.soundEnabled);
		Phone.press(Phone.SOFT_LEFT);
		Phone.pick("音效关");
		assertEquals(1, Monster.soundEnabled);
		// Phone starts the emulator with an in-memory record store, and no save has been made yet,
		// so saved() goes from false to true.
		assertFalse(saved());
		Phone.press(Phone.SOFT_LEFT);
		Phone.pick("保存");
		assertTrue(saved());
	}

	@Test
	public void b_skillsScreenBindsOnlyLearnedSkillsOffRowsOneAndSix() throws Exception {
		Monster hero = Phone.hero();
		// Level 1 makes the second skill count as learned; it is set back to 0 at the end, so
		// later tests see it unlearned.
		hero.skills[1].level = 1;
		Phone.open(Phone.SOFT_RIGHT, "技能");
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		// Traced: binding the second skill fills slot 1 with '2' << 16; binding the first then
		// gives slot 0 '1' << 16 and leaves slot 1 empty again.
		assertArrayEquals(new int[] { 0, '2' << 16, 0, 0, 0, 0 }, hero.skillSlots);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		assertArrayEquals(new int[] { '1' << 16, 0, 0, 0, 0, 0 }, hero.skillSlots);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		// Select on the rows reached below changes no slot, because those skills are not learned.
		assertArrayEquals(new int[] { '1' << 16, 0, 0, 0, 0, 0 }, hero.skillSlots);
		hero.skills[1].level = 0;
		back();
	}

	@Test
	public void c_itemsScreenSetsThePotionEquipsAndDiscards() throws Exception {
		Monster hero = Phone.hero();
		// The three items join what the hero already carries; select on the first row sets the
		// potion into slot 5.
		hero.addItem(206);
		hero.addItem(202);
		hero.addItem(601);
		Phone.open(Phone.SOFT_RIGHT, "物品");
		Phone.press(Phone.SELECT);
		assertEquals(0x360001, hero.skillSlots[5]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(201, hero.equipment[0] >> 16);
		// Equipping 201 takes the only one out of the bag.
		assertEquals(0, Phone.count(Phone.hero(), 201));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		// 206 is refused: the worn 201 stays and 206 stays in the bag.
		assertEquals("level 6 is required", 201, hero.equipment[0] >> 16);
		assertEquals(1, Phone.count(Phone.hero(), 206));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		// Equipping 202 swaps it in and returns 201 to the bag.
		assertEquals(202, hero.equipment[0] >> 16);
		assertEquals("the worn one goes back", 1, Phone.count(Phone.hero(), 201));
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		// Three DOWNs, then RIGHT and SELECT discard 601 and leave 206 alone.
		Phone.press(Phone.SELECT);
		assertEquals(0, Phone.count(Phone.hero(), 601));
		assertEquals(1, Phone.count(Phone.hero(), 206));
		back();
	}

	@Test
	public void d_statusAndMapScreens() throws Exception {
		Phone.open(Phone.SOFT_RIGHT, "状态");
		back();
		MenuPanel map = Phone.open(Phone.SOFT_RIGHT, "地图");
		// The map panel keeps its cursor in private fields, read here through reflection; LEFT and
		// UP each lower one of them by one.
		int x = Phone.field(map, "cursorCol"), y = Phone.field(map, "selected");
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP);
		assertEquals(x - 1, Phone.field(map, "cursorCol"));
		assertEquals(y - 1, Phone.field(map, "selected"));
		back();
	}

	@Test
	public void e_merchantSellsRefusesAndBuys() throws Exception {
		Monster hero = Phone.hero();
		// From the village spot, two steps down and one left reach (4, 15), with the merchant in
		// the next cell to the left.
		Phone.step(Phone.DOWN);
		Phone.step(Phone.DOWN);
		Phone.step(Phone.LEFT);
		assertEquals(4 * T + 15, Phone.tile());
		Phone.bump(Phone.LEFT);
		Phone.pick("买");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("买")));
		int gold = hero.gold;
		Phone.press(Phone.SELECT);
		// The first row costs 12 gold and raises the count of item 1 to 2.
		assertEquals(gold - 12, hero.gold);
		assertEquals(2, Phone.count(Phone.hero(), 1));
		// Eleven gold is one short of 12, so message code 4 shows and nothing is bought; message()
		// reads the code in the same locked step as the key.
		hero.gold = 11;
		assertEquals("金钱不足", 4, Phone.message(Phone.SELECT));
		assertEquals(2, Phone.count(Phone.hero(), 1));
		hero.gold = 1000;
		// addItem returns 0 while an item goes in, so this fills the bag with 602 upward until it
		// refuses one.
		for (int item = 602; hero.addItem(item) == 0; item++)
			;
		Phone.press(Phone.DOWN);
		assertEquals("物品栏已满", 2, Phone.message(Phone.SELECT));
		assertEquals(1000, hero.gold);
		assertEquals(0, Phone.count(Phone.hero(), 2));
		// The bag holds 20 entries, so 602 to 639 covers every item the loop could have added.
		for (int item = 602; item < 640; item++)
			hero.removeItem(item);
		back();
		Phone.bump(Phone.LEFT);
		Phone.pick("卖");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("卖")));
		Phone.press(Phone.SELECT);
		// Selling one item 1 gives 4 gold: 1000 becomes 1004 and the count drops from 2 to 1.
		assertEquals(1004, hero.gold);
		assertEquals(1, Phone.count(Phone.hero(), 1));
		back();
	}

	@Test
	public void f_questScreenShowsTheQuestAndGivesItUp() throws Exception {
		Phone.accept(Phone.LEFT, 1);
		// The accepted quest's number sits in the high half of stateFlags[0], as Phone.accept
		// reads it.
		assertEquals(1 << 16 | 1, GameCanvas.stateFlags[0]);
		MenuPanel quest = Phone.open(Phone.SOFT_RIGHT, "任务");
		assertTrue(quest.text.toString().startsWith("斩妖除魔"));
		// Select gives the quest up: all five stateFlags go to zero and the quest text is emptied.
		Phone.press(Phone.SELECT);
		assertArrayEquals(new int[5], GameCanvas.stateFlags);
		assertEquals("", Phone.panel().text.toString());
		back();
	}

	@Test
	public void g_thePotionOnSlotSixHealsOverTime() throws Exception {
		Monster hero = Phone.hero();
		// Key '6' uses the potion on slot 6: the item is used up, the slot is cleared, and hp
		// climbs past 20 over the following frames.
		hero.hp = 10;
		Phone.press('6');
		assertEquals(0, Phone.count(Phone.hero(), 1));
		assertEquals(0, hero.skillSlots[5]);
		assertTrue(Phone.waitFor(() -> hero.hp > 20));
	}

	@Test
	public void h_aSkillKeyCastsTheBoundSkillOnTheMonsterAhead() throws Exception {
		Monster hero = Phone.hero();
		// From (4, 15), two steps right and three up reach the gate at (6, 12), which leads into
		// level 1.
		Phone.step(Phone.RIGHT);
		Phone.step(Phone.RIGHT);
		for (int i = 0; i < 3; i++)
			Phone.step(Phone.UP);
		assertTrue(Phone.waitFor(() -> Phone.map().level == 1 && Phone.canvas.getState() == 3 && hero.stepCount == 0));
		Monster m = Phone.nearestMonster();
		// Each round holds the arrow towards m for three frames and waits for the step to end; 100
		// rounds bound the chase.
		for (int i = 0; i < 100 && Phone.ahead() != m; i++) {
			Phone.hold(Phone.towards(m), 3);
			Phone.waitFor(() -> hero.stepCount == 0 && hero.state == 0);
		}
		assertSame(m, Phone.ahead());
		// 雷霆一击 adds 10 to the blow; the blow itself misses one time in twenty
		int hp = m.hp, least = (hero.getAttackMin() + 10) * 90 / 100;
		// Up to five casts are tried, since a blow may miss; each one starts from full energy, so
		// 85 means a miss and 93 the largest refund.
		for (int i = 0; i < 5 && m.hp == hp; i++) {
			int energy = cast(hero.direction);
			// the cast costs 15; a blow that lands gives 4 to 8 back
			assertTrue(energy >= 85 && energy <= 93);
		}
		assertTrue(hp - m.hp >= least);
	}

	/**
	 * Presses '1' with full energy and hp, the hero facing the way given, and waits for the cast to
	 * end. Returns the energy the cast left.
	 */
	static int cast(int direction) throws Exception {
		Monster hero = Phone.hero();
		// A one-element array lets the lambda keep the energy value it saw.
		int[] energy = { 100 };
		synchronized (Phone.canvas.lock) {
			hero.direction = direction;
			hero.energy = 100;
			hero.hp = hero.getMaxHp();
			// The key goes in under the lock, so the cast starts from exactly the values set just
			// above.
			Phone.canvas.keyPressed('1');
			Phone.canvas.keyReleased('1');
		}
		// Energy leaving 100 shows that the cast has happened, and state 0 shows that it is over.
		assertTrue(Phone.waitFor(() -> (energy[0] = hero.energy) != 100));
		assertTrue(Phone.waitFor(() -> hero.state == 0));
		return energy[0];
	}

	/**
	 * Sets the monster on the tile at full hp, held still as a spawning monster is for 22 frames.
	 */
	static void place(int i, int x, int y) throws Exception {
		Monster m = Phone.actors()[i];
		// The actor's map entry moves from its old cell; posY (y + 1) * 24 - 1 is the tile's last
		// pixel row, for example 311 for y 12, which tile() maps back to 12.
		Phone.map().replaceTile(m.posX, m.posY, (byte) i, (byte) -10, true);
		m.moveTo(x * 24, (y + 1) * 24 - 1, i);
		m.hp = m.getMaxHp();
		m.state = 10000;
	}

	/** Casts the skill on '1' facing the way given, until it lands on the first monster. */
	static void strike(int direction, int hurt, int spared) throws Exception {
		Monster target = Phone.actors()[hurt], other = Phone.actors()[spared];
		int hp = target.hp, untouched = other.hp;
		// Both monsters are held still again before every cast, because the cast's wait lets
		// frames run.
		for (int i = 0; i < 5 && target.hp == hp; i++) {
			synchronized (Phone.canvas.lock) {
				target.state = other.state = 10000;
			}
			cast(direction);
		}
		assertTrue(target.hp < hp);
		assertEquals(untouched, other.hp);
	}

	@Test
	public void h_neighbourOnlySkillReachesOnlyTheNextTileTheHeroFaces() throws Exception {
		Phone.travel(1, 6, 12, Phone.UP);
		// x comes from the high half of the packed tile and y from the low 16 bits. In two, the
		// first live, still monster found goes to two[0] and each later one to two[1], which stays
		// -1 until a second is found.
		int x = Phone.tile() >> 16, y = Phone.tile() & 0xFFFF, two[] = { -1, -1 };
		assertTrue(Phone.waitFor(() -> {
			Monster[] actors = Phone.actors();
			two[0] = two[1] = -1;
			for (int i = 0; i < actors.length; i++)
				if (actors[i] != null && actors[i].monsterType < 50 && actors[i].hp > 0 && actors[i].stepCount == 0)
					two[two[0] < 0 ? 0 : 1] = i;
			if (two[1] < 0)
				return false;
			// place runs inside waitFor's locked check: one monster goes beside the hero on the
			// left and one goes two tiles above him.
			place(two[0], x - 1, y);
			place(two[1], x, y - 2);
			return true;
		}));
		// facing left it strikes the one beside, not the one two tiles above
		strike(-3, two[0], two[1]);
		synchronized (Phone.canvas.lock) {
			// Moved to the tile right above, the second monster is now struck when the hero faces
			// up, and the first is spared.
			place(two[1], x, y - 1);
		}
		strike(-1, two[1], two[0]);
	}

	@Test
	public void i_elderTeachesWhenLevelAndGoldSufficeAndTravelsToUnlockedTowns() throws Exception {
		Monster hero = Phone.hero();
		// Death brings the hero back to (6, 13); two steps down and five right reach (11, 15),
		// with the elder to the right.
		hero.hp = 0;
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 26));
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.map().level == 0 && hero.stepCount == 0));
		Phone.step(Phone.DOWN);
		Phone.step(Phone.DOWN);
		for (int i = 0; i < 5; i++)
			Phone.step(Phone.RIGHT);
		assertEquals(11 * T + 15, Phone.tile());
		Phone.bump(Phone.RIGHT);
		Phone.pick("学习");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("学习")));
		hero.gold = 1000;
		// The first select is refused below level 8; at level 8 skill 0 goes from 1 to 2 and costs
		// 150 gold.
		Phone.press(Phone.SELECT);
		assertEquals("level 8 is required", 1, hero.skills[0].level);
		hero.level = 8;
		Phone.press(Phone.SELECT);
		assertEquals(2, hero.skills[0].level);
		assertEquals(1000 - 150, hero.gold);
		back();
		// Setting bit 0 of stageFlags[1] unlocks the town; one DOWN and SELECT then move the hero
		// to level 4 at (13, 12) for 80 gold, from 850 to 770.
		MapMenu.stageFlags[1] |= 1;
		Phone.bump(Phone.RIGHT);
		Phone.pick("传送");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("传送")));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.map().level == 4 && hero.stepCount == 0));
		assertEquals(13 * T + 12, Phone.tile());
		assertEquals(850 - 80, hero.gold);
	}

	@Test
	public void y_mainMenuEntrySavesAndReturnsToTheMainMenu() throws Exception {
		// The save is deleted first, so saved() proves that the main-menu entry saved again.
		RecordStore.deleteRecordStore("save100");
		Phone.press(Phone.SOFT_LEFT);
		Phone.pick("主菜单");
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 7 && Phone.layer("menu") != null));
		assertTrue(saved());
	}

	@Test
	public void z_exitEntryEndsTheMidlet() throws Exception {
		// A fresh village game is needed because y_ left the game at the main menu; exit ends in
		// state -1.
		Phone.village();
		Phone.press(Phone.SOFT_LEFT);
		Phone.pick("退出");
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == -1));
	}
}
