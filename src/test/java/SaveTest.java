/*
 * End-to-end tests that drive the running game through Phone with key presses and menu picks. The
 * methods run in name order: the first expects no save yet, and the second writes one through the
 * main menu and loads it back. The second test snapshots the game's arrays before saving and
 * compares them with what continue restores.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: 保存 and 主菜单 write "save100"; continue brings the game back as it was. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * A tile packs x in the high 16 bits and y in the low bits, so 6 * T + 13 is x 6, y 13.
	 */
	static final int T = 1 << 16;

	@Test
	public void a_continueWithNoSaveStaysInTheMenu() throws Exception {
		Phone.choose("continue");
		Phone.frames(20);
		Phone.menu();
		// Without a save, continue loads no map.
		assertNull(Phone.map());
	}

	@Test
	public void b_continueRestoresTheSavedGameAtTheRespawnCell() throws Exception {
		Phone.village();
		Monster hero = Phone.hero();
		Phone.open(Phone.SOFT_RIGHT, "物品");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.open(Phone.SOFT_RIGHT, "技能");
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.travel(0, 3, 17, Phone.UP);
		Phone.accept(Phone.UP, 1);
		// Holding the canvas lock groups these writes against any code that locks the same object.
		synchronized (Phone.canvas.lock) {
			hero.gold = 777;
			hero.level = 6;
			hero.exp = 40;
			hero.skills[3].applyLevel(2, hero.skills[3].maxLevel, hero.skills[3].energyCost, hero.skills[3].baseValue);
			MapMenu.stageFlags[1] |= 1;
		}
		// The clones are taken before saving, so the expected values cannot change afterwards.
		int[] quest = GameCanvas.stateFlags.clone(), towns = MapMenu.stageFlags.clone(), bag = hero.inventory.clone();
		Phone.press(Phone.SOFT_LEFT);
		Phone.pick("主菜单");
		Phone.menu();
		// as on a new start of the phone, nothing of the game is left in memory
		System.arraycopy(new int[] { 0x1, 0x40000, 0x80000, 0xC0000 }, 0, MapMenu.stageFlags, 0, 4);
		Phone.choose("continue");
		// Waits for state 3 and a new hero that has not yet taken a step.
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 3 && Phone.hero() != null && Phone.hero().stepCount == 0));
		hero = Phone.hero();
		assertEquals(0, Phone.map().level);
		assertEquals("the respawn cell (6, 12), then a step down", 6 * T + 13, Phone.tile());
		assertEquals(777, hero.gold);
		assertEquals(6, hero.level);
		assertEquals(40, hero.exp);
		assertEquals(2, hero.skills[3].level);
		// The item picked in the 物品 menu comes back equipped, and the skill bound in the 技能 menu
		// comes back in slot 1.
		assertEquals(201, hero.equipment[0] >> 16);
		assertEquals('2' << 16, hero.skillSlots[1]);
		assertArrayEquals(bag, hero.inventory);
		assertArrayEquals(quest, GameCanvas.stateFlags);
		assertEquals(1, GameCanvas.questFlags[7]);
		assertArrayEquals(towns, MapMenu.stageFlags);
	}
}
