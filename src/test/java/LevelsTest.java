/*
 * Plays one game through Phone, with the methods run in name order and each starting where the one
 * before left the hero. The path is the new game's story and tutorial, walking and scrolling, a
 * gate into level 1, a fight, death and respawn, the level labels, and then a second new game.
 * Tiles are compared as x * T + y, the packing Phone.tile uses. Game fields are written while
 * holding canvas.lock, the same lock that Phone's checks take.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 6, played in one game: new game, the tutorial, walking and portals, fighting and
 * death; then the level labels, and a second new game whose hero dies in the tutorial and whose
 * tutorial is then skipped with '*'.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
	/**
	 * T shifts x into the high half of a packed tile; for example 2 * T + 5 is tile (2, 5).
	 */
	static final int T = 1 << 16;

	@Test
	public void a_newGameShowsTheStoryThenWalksTheHeroIntoTheTutorial() throws Exception {
		Phone.newGame();
		// newGame has already waited for level 15, so the hero starts on its tile (2, 5) and the
		// story talk opens.
		assertEquals(2 * T + 5, Phone.tile());
		assertTrue(Phone.waitFor(() -> Phone.talking("勇敢的人啊")));
	}

	@Test
	public void b_tutorialAdvancesOnTheKeysEachPhaseAsksForAndEndsInTheVillage() throws Exception {
		// Each hear waits for a phase's line and pages it away, so the next key lands on the phase
		// that the line opens.
		Phone.closePanel();
		Phone.press('1');
		Phone.hear("小手别乱动");
		// An even i presses RIGHT, so this is right, left, right, left, right, left: three presses
		// each way.
		for (int i = 0; i < 6; i++)
			Phone.press(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
		Phone.hear("很好");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.hear("我亲爱的勇士");
		Phone.press(Phone.SOFT_LEFT);
		assertNotNull(Phone.layer("TEXTMENU"));
		Phone.hear("不错哦");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.hear("你是个小天才");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("物品")));
		// Select on the items screen sets the potion, the same 0x360001 in slot 5 that MenusTest
		// expects from the same step.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0x360001, Phone.hero().skillSlots[5]);
		Phone.hear("做得好");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("物品")));
		// Each DOWN then SELECT equips the next item; an equipment entry keeps its item number in
		// the high 16 bits, so 201 and 401 are read back with >> 16.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(201, Phone.hero().equipment[0] >> 16);
		assertEquals(401, Phone.hero().equipment[1] >> 16);
		Phone.press(Phone.DOWN);
		Phone.hear("好样儿的");
		assertTrue(Phone.waitFor(() -> Phone.panel() != null && Phone.panel().state.equals("技能")));
		Phone.press(Phone.SELECT);
		// The first skill is bound to key slot 0 as '1' << 16.
		assertEquals('1' << 16, Phone.hero().skillSlots[0]);
		Phone.press(Phone.DOWN);
		Phone.hear("你做得真好");
		// The tutorial's end sets questFlags[7] to 1, the same flag the star skip in h_ checks.
		assertEquals(1, GameCanvas.questFlags[7]);
		Phone.press(Phone.DOWN);
		// State 3 on level 0 with stepCount 0 means the hero has arrived and finished the arrival
		// step.
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.map().level == 0 && Phone.hero().stepCount == 0));
		// it arrives below the gate at (6, 13) and takes the step it last turned to, here left
		assertEquals(5 * T + 13, Phone.tile());
	}

	@Test
	public void c_arrowsWalkTileByTileTheViewScrollsAndWallsBlock() throws Exception {
		// Phone.step turns the hero first when needed and then waits for the step to finish, so
		// each call moves exactly one tile.
		Phone.step(Phone.RIGHT);
		assertEquals(6 * T + 13, Phone.tile());
		int scrollX = Phone.map().scrollX;
		Phone.step(Phone.RIGHT);
		assertEquals(7 * T + 13, Phone.tile());
		// The second step scrolls the view by 24 pixels, one tile's width, since tile() divides
		// positions by 24.
		assertEquals(scrollX + 24, Phone.map().scrollX);
		for (int i = 0; i < 5; i++)
			Phone.step(Phone.DOWN);
		assertEquals(7 * T + 18, Phone.tile());
		// Holding DOWN for 20 frames leaves the hero on (7, 18), so a wall stops him there.
		Phone.hold(Phone.DOWN, 20);
		assertEquals(7 * T + 18, Phone.tile());
	}

	@Test
	public void d_aGateCellLeadsThroughTheFadeToTheOtherLevel() throws Exception {
		// From (7, 18), one step left and six up bring the hero along column 6 to the gate; the
		// fade shows as state 25 before play, state 3, resumes.
		Phone.step(Phone.LEFT);
		for (int i = 0; i < 6; i++)
			Phone.step(Phone.UP);
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 25));
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.hero().stepCount == 0));
		assertEquals(1, Phone.map().level);
		assertEquals(6 * T + 11, Phone.tile());
	}

	@Test
	public void e_aStruckDownMonsterGivesExpAndMaybeGold() throws Exception {
		Monster hero = Phone.hero(), m = Phone.nearestMonster();
		// Setting the hero one level above the monster picks the 70 percent reward case; the write
		// is made under the lock so that no frame sees it half done.
		int exp = hero.exp, gold = hero.gold, level = m.level;
		synchronized (Phone.canvas.lock) {
			hero.level = level + 1;
		}
		Phone.fight(m);
		// With true, findById looks the layer up by its id, and null means the dead monster has
		// left the scene.
		assertTrue(Phone.waitFor(() -> Phone.canvas.scene.findById(m.getId(), true) == null));
		// For example, if getExpReward(level) is 50, exp rises by 50 * 70 / 100 = 35; the integer
		// division drops any fraction.
		assertEquals("a level below the hero gives 70 percent", exp + hero.getExpReward(level) * 70 / 100, hero.exp);
		// Gold may drop or not, so either outcome passes.
		assertTrue(hero.gold == gold || hero.gold == gold + m.gold);
	}

	@Test
	public void f_aDeadHeroRespawnsAtTheSavePointWithAFifthOfExpAndGoldLost() throws Exception {
		Monster hero = Phone.hero();
		int exp, gold;
		synchronized (Phone.canvas.lock) {
			// Exp is set to 10 so that the loss is exact: 10 / 5 * 4 = 8. With hp at 0 the game
			// goes into the death state 26.
			hero.exp = exp = 10;
			gold = hero.gold;
			hero.hp = 0;
		}
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 26));
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.hero().stepCount == 0));
		assertEquals(0, Phone.map().level);
		// The respawn is the village tile (6, 13), the same spot where the tutorial walk ended.
		assertEquals(6 * T + 13, Phone.tile());
		assertEquals(hero.getMaxHp(), hero.hp);
		assertEquals(exp / 5 * 4, hero.exp);
		// Division comes first, so for example 123 gold gives 24 * 4 = 96.
		assertEquals(gold / 5 * 4, hero.gold);
	}

	@Test
	public void g_keyZeroTogglesTheLevelLabels() throws Exception {
		// The labels flag is true at this point, and each '0' flips it.
		assertTrue(Phone.map().dirty);
		Phone.press('0');
		assertFalse(Phone.map().dirty);
		Phone.press('0');
		assertTrue(Phone.map().dirty);
	}

	@Test
	public void h_aHeroStruckDownInTheTutorialPlaysOnAndStarSkipsIt() throws Exception {
		// The game menu is stepped down to the main-menu entry, and that entry leads back to the
		// main menu, where a second game starts.
		Phone.press(Phone.SOFT_LEFT);
		while (!((MapMenu) Phone.layer("TEXTMENU")).currentItem().equals("主菜单"))
			Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.newGame();
		Phone.closePanel();
		synchronized (Phone.canvas.lock) {
			Phone.hero().hp = 0;
		}
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 26));
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.hero().stepCount == 0));
		// Ten frames give a wrong state time to show; the hero must still be in play, state 3.
		Phone.frames(10);
		assertEquals("struck down in the tutorial, the hero plays on, not waiting for a walk-in", 3, Phone.canvas.getState());
		// '*' skips the rest of the tutorial, and questFlags[7] must read 1, as it does after the
		// tutorial is played to its end.
		Phone.press('*');
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.map().level == 0));
		assertEquals(1, GameCanvas.questFlags[7]);
	}
}
