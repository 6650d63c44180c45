/*
 * The first two tests call MenuPanel.getNpcSpeech and Monster.fightWith directly on a hero built
 * by hand. They set GameCanvas.stateFlags and questFlags themselves and zero them afterwards,
 * since those arrays are static and shared with the running game. The other tests play one village
 * game in name order, using Phone.travel to jump to quest givers and quest levels and keepAlive to
 * refill hp before a boss. An open quest keeps its number in the high half of stateFlags[0], and a
 * finished quest leaves its questFlags entry at 1.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12: the rules of getNpcSpeech and resolveTask, then one game that plays a kill, a dialogue
 * and a collection quest, turns the three quest bosses into fighting monsters, watches the last
 * boss summon, and plays the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestsTest {
	/**
	 * These are the opening words of the giver's replies, which the tests match with startsWith.
	 */
	static final String GREETING = "啊,勇士,又见到你真高兴", BUSY = "我的心正在忙着呢", ASKS = "拜托你的事情完成得怎样了",
			ELSEWHERE = "啊,你看上去相当忙呢", FULL = "你身上的物品太多了";

	static String say(MenuPanel p, int giver, int line) {
		return p.getNpcSpeech(giver << 16 | line);
	}

	static void keepAlive() {
		synchronized (Phone.canvas.lock) {
			Phone.hero().hp = Phone.hero().getMaxHp();
		}
	}

	@Test
	public void a_giversAreBusyAskOrGreetAndAFullBagKeepsTheQuestOpen() throws Exception {
		// Phone.menu() starts the emulator and waits for the main menu, and only then are a hero
		// and a talk panel built by hand, outside any scene.
		Phone.menu();
		Monster hero = new Monster(0, 1, null, null, true, 1);
		MenuPanel p = new MenuPanel(hero, "交谈", null, null, null, null);
		assertTrue(say(p, 2, 2).startsWith(BUSY));
		assertArrayEquals(new int[5], GameCanvas.stateFlags);
		// Offering quest 2 fills all five stateFlags; while it is open, giver 1 answers ELSEWHERE
		// and giver 2 asks after it.
		assertTrue(say(p, 2, 1).startsWith("战神村这么偏远"));
		assertArrayEquals(new int[] { 2 << 16 | 3, 1, 2, 0, 1 }, GameCanvas.stateFlags);
		assertTrue(say(p, 1, 1).startsWith(ELSEWHERE));
		assertTrue(say(p, 2, 1).startsWith(ASKS));
		java.util.Arrays.fill(GameCanvas.stateFlags, 0);
		assertTrue("given up, it is offered again", say(p, 2, 1).startsWith("战神村这么偏远"));
		java.util.Arrays.fill(GameCanvas.stateFlags, 0);

		// Giver 4's quest is taken; five 601, a bag filled up to its last entry, and two 602 make
		// the reward unable to fit.
		say(p, 4, 1);
		for (int i = 0; i < 5; i++)
			hero.addItem(601);
		for (int item = 602; hero.inventory[19] == 0; item++)
			hero.addItem(item);
		hero.addItem(602);
		hero.addItem(602);
		int exp = hero.exp;
		// With the bag full, the giver answers FULL, the quest stays open, and no exp is paid.
		assertTrue(say(p, 4, 1).startsWith(FULL));
		assertEquals(4, GameCanvas.stateFlags[0] >> 16);
		assertEquals(exp, hero.exp);
		// Removing 610 frees an entry: the quest takes the 601 and 602, gives 235, and sets
		// questFlags[3]; the giver only greets after that.
		hero.removeItem(610);
		assertTrue(say(p, 4, 1).startsWith("这是我这辈子的精华之作"));
		assertEquals(1, Phone.count(hero, 235));
		assertEquals(0, Phone.count(hero, 601) + Phone.count(hero, 602));
		assertEquals(1, GameCanvas.questFlags[3]);
		assertTrue(say(p, 4, 1).startsWith(GREETING));
		java.util.Arrays.fill(GameCanvas.questFlags, 0);
	}

	@Test
	public void b_questItemsDropOnlyFromMonstersOfTheQuestsLevel() throws Exception {
		Monster hero = new Monster(0, 1, null, null, true, 1);
		// The flags are set by hand for an open quest 3 that asks for items 603 and 604.
		System.arraycopy(new int[] { 3 << 16 | 2, 603 << 16 | 7, 604 << 16 | 1, 20 << 16 | 99, 1 }, 0, GameCanvas.stateFlags, 0, 5);
		int[] drops = new int[2];
		for (int level = 19; level <= 20; level++)
			for (int i = 0; i < 100; i++) {
				// The bag is emptied before each fight, so each count holds one fight's drop.
				// Level 19 monsters never drop, and level 20 drops more than 20 times in 100
				// fights.
				hero.inventory = new int[20];
				hero.fightWith(new Monster(3, 2, null, null, false, level));
				drops[level - 19] += Phone.count(hero, 603) + Phone.count(hero, 604);
			}
		assertEquals(0, drops[0]);
		assertTrue(drops[1] > 20);
		java.util.Arrays.fill(GameCanvas.stateFlags, 0);
	}

	@Test
	public void c_aKillQuestCountsDownAndPaysOnce() throws Exception {
		Phone.village();
		Monster hero = Phone.hero();
		Phone.travel(0, 3, 17, Phone.UP);
		Phone.accept(Phone.UP, 1);
		Phone.travel(1, 6, 12, Phone.UP);
		// Item 216 is put straight into equipment slot 0 before the fight.
		hero.equipment[0] = 216 << 16;
		Monster m = Phone.nearestMonster();
		Phone.fight(m);
		assertTrue(Phone.waitFor(() -> Phone.canvas.scene.findById(m.getId(), true) == null));
		// A type 1 monster counts down in stateFlags[1] and any other type in stateFlags[2]; after
		// one kill the low half reads 7 or 5.
		int slot = m.monsterType == 1 ? 1 : 2;
		assertEquals(m.monsterType == 1 ? 7 : 5, GameCanvas.stateFlags[slot] & 0xFFFF);
		Phone.travel(0, 3, 17, Phone.UP);
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith(ASKS));
		Phone.closePanel();
		// The low halves are cleared by hand to finish the count. The giver then pays 50 gold
		// once, sets questFlags[0], and clears every stateFlag, so the next talk only greets.
		GameCanvas.stateFlags[1] &= ~0xFFFF;
		GameCanvas.stateFlags[2] &= ~0xFFFF;
		int gold = hero.gold;
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith("哈哈，看着那些怪物"));
		assertEquals(gold + 50, hero.gold);
		assertEquals(1, GameCanvas.questFlags[0]);
		assertArrayEquals(new int[5], GameCanvas.stateFlags);
		Phone.closePanel();
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith(GREETING));
		Phone.closePanel();
	}

	@Test
	public void d_aDialogueQuestMovesOnLineByLineAndTheGrayGiantFights() throws Exception {
		Monster hero = Phone.hero();
		Phone.travel(4, 11, 5, Phone.UP);
		Phone.accept(Phone.UP, 9);
		Phone.travel(5, 8, 7, Phone.UP);
		Monster giant = (Monster) Phone.layer("SP_72");
		// Walking up into the giant opens its talk without the popup menu, and stateFlags[1] reads
		// 2 at that point.
		Phone.canvas.keyPressed(Phone.UP);
		assertTrue(Phone.waitFor(() -> Phone.panel() != null));
		Phone.canvas.keyReleased(Phone.UP);
		assertTrue(Phone.panel().text.toString().startsWith("你要带走这家伙"));
		assertEquals(2, GameCanvas.stateFlags[1]);
		Phone.closePanel();
		// After the talk the giant is a fighting monster of type 4, level 30.
		assertEquals(4, giant.monsterType);
		assertEquals(30, giant.level);
		keepAlive();
		Phone.travel(5, 6, 2, Phone.RIGHT);
		int exp = hero.exp, level = hero.level;
		assertTrue(Phone.talk(Phone.RIGHT).text.toString().startsWith("真是见鬼"));
		// Either the 3800 exp reward lands in full or it raises the hero a level.
		assertTrue(hero.level > level || hero.exp == exp + 3800);
		assertEquals(1, GameCanvas.questFlags[8]);
		Phone.closePanel();
		assertNull("the captive leaves", Phone.layer("SP_55"));
	}

	@Test
	public void e_aCollectionQuestTakesTheTestTubeAndTheHearts() throws Exception {
		Monster hero = Phone.hero();
		Phone.travel(4, 7, 5, Phone.UP);
		Phone.accept(Phone.UP, 3);
		synchronized (Phone.canvas.lock) {
			// The bag is emptied, and then the giver answers ASKS.
			java.util.Arrays.fill(hero.inventory, 0);
		}
		assertTrue("an empty bag does not finish it", Phone.talk(Phone.UP).text.toString().startsWith(ASKS));
		Phone.closePanel();
		Phone.travel(8, 11, 10, Phone.UP);
		// The talk on level 8 hands over one 604; the giver still waits for the seven 603.
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith("看！太漂亮了"));
		assertEquals(1, Phone.count(hero, 604));
		Phone.closePanel();
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith(ASKS));
		Phone.closePanel();
		for (int i = 0; i < 7; i++)
			hero.addItem(603);
		Phone.travel(4, 7, 5, Phone.UP);
		int maxHp = hero.getMaxHp();
		// Handing in seven 603 and the 604 takes all of them, sets questFlags[2], and raises max
		// hp by at least 50.
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith("啊，太好了"));
		assertEquals(0, Phone.count(hero, 603) + Phone.count(hero, 604));
		assertEquals(1, GameCanvas.questFlags[2]);
		assertTrue(hero.getMaxHp() >= maxHp + 50);
		Phone.closePanel();
	}

	@Test
	public void f_theFallenWarriorTalksThenFightsAndHisLastWordsFollow() throws Exception {
		Phone.travel(8, 3, 10, Phone.UP);
		Phone.accept(Phone.UP, 7);
		keepAlive();
		Phone.travel(11, 10, 16, Phone.UP);
		Monster warrior = (Monster) Phone.layer("SP_71");
		// The warrior talks and then turns into a type 7, level 49 fighter; setting its hp to 0
		// brings its last words and leaves the low half of stateFlags[1] at 0.
		Phone.hear("警告你");
		assertEquals(7, warrior.monsterType);
		assertEquals(49, warrior.level);
		keepAlive();
		warrior.hp = 0;
		Phone.hear("哈哈……哈");
		assertEquals(0, GameCanvas.stateFlags[1] & 0xFFFF);
		Phone.travel(8, 3, 10, Phone.UP);
		Phone.talk(Phone.UP);
		// Reporting back sets questFlags[6], and the warrior no longer appears on level 11.
		assertEquals(1, GameCanvas.questFlags[6]);
		Phone.closePanel();
		Phone.travel(11, 10, 16, Phone.UP);
		assertNull(Phone.layer("SP_71"));
	}

	@Test
	public void g_theSuccubusSummonsAndStrikesAndTheEndingPlays() throws Exception {
		Monster hero = Phone.hero();
		Phone.travel(12, 11, 6, Phone.UP);
		Phone.accept(Phone.UP, 10);
		keepAlive();
		Phone.travel(14, 17, 5, Phone.UP);
		Monster succubus = (Monster) Phone.layer("SP_73");
		Phone.hear("动作真是慢");
		assertEquals(8, succubus.monsterType);
		assertEquals(65, succubus.level);
		// The summons are done once both equipment entries of the succubus are above -1.
		assertTrue(Phone.waitFor(() -> succubus.equipment != null && succubus.equipment[0] > -1 && succubus.equipment[1] > -1));
		int summoned = 0;
		synchronized (Phone.canvas.lock) {
			for (int i = 0; i < Phone.canvas.scene.getCount(); i++) {
				engine.Layer l = Phone.canvas.scene.findById(i, false);
				// A summoned monster is found as a level 45 monster at one of the two spots, (19 *
				// 24, 23) or (20 * 24, 71); exactly two must be found.
				if (l instanceof Monster && ((Monster) l).level == 45
						&& (((Monster) l).posX == 19 * 24 && ((Monster) l).posY == 23 || ((Monster) l).posX == 20 * 24 && ((Monster) l).posY == 71))
					summoned++;
			}
		}
		assertEquals(2, summoned);
		// State 1 with inventory[0] and [1] equal to the hero's position is how it marks where he
		// stands.
		assertTrue("it marks where the hero stands", Phone.waitFor(() -> succubus.state == 1 && succubus.inventory[0] == hero.posX && succubus.inventory[1] == hero.posY));
		keepAlive();
		succubus.hp = 0;
		Phone.hear("父亲大人");
		keepAlive();
		Phone.travel(12, 11, 6, Phone.UP);
		assertTrue(Phone.talk(Phone.UP).text.toString().startsWith("你说什么"));
		// Reporting back sets questFlags[9] and starts the ending: the "结束" panel in state 9, then
		// the main menu in state 7.
		assertEquals(1, GameCanvas.questFlags[9]);
		Phone.closePanel();
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 9 && Phone.panel().state.equals("结束")));
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 7 && Phone.layer("menu") != null));
	}
}
