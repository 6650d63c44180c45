/*
 * Tests for the rules on Skill and Monster: skill prices, level needs and upgrades, the effects
 * each skill level sets, inventory stacking, removal and use, damage rolls, the quake's cut to
 * attack, and experience and levelling. Each test builds its own hero through hero and sets public
 * fields directly before asserting, so no test depends on another. Only the damage test uses the
 * shared static Monster.random, and it seeds it first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that skills, items, fights and levels rest on (Skill and Monster). */
public class RulesTest {
	/**
	 * Gives the Monster these tests treat as the hero at the given level; every other constructor
	 * argument stays fixed.
	 */
	static Monster hero(int level) {
		return new Monster(0, 1, null, null, true, level);
	}

	@Test
	public void skillPricesAndRequirementsRiseWithTheLevel() {
		Skill strike = new Skill(1);
		assertEquals(150, strike.getPrice());
		assertEquals(8, strike.getRequiredSkillLevel());
		// Level 0 needs skill level 1, while a new strike needs 8.
		strike.level = 0;
		assertEquals(1, strike.getRequiredSkillLevel());
		strike.level = 8;
		assertEquals("at the top the last step's need stays", 50, strike.getRequiredSkillLevel());
		// The instance initializer sets level 2 before getPrice runs. Skill 2 costs 40 at level 0
		// (see the upgrade test), and 40 times 3 squared is 360.
		assertEquals(3 * 3 * 40, new Skill(2) { { level = 2; } }.getPrice());
	}

	@Test
	public void tryUpgradeNeedsLevelAndGoldBelowTheTopAndChargesTheCurrentPrice() {
		Skill wound = new Skill(2);
		Monster m = hero(3);
		m.gold = 1000;
		// At hero level 3 the upgrade is refused despite 1000 gold, but level 4 is accepted, so
		// level 4 is the need here.
		assertFalse(wound.tryUpgrade(m));
		m.level = 4;
		m.gold = 39;
		assertFalse(wound.tryUpgrade(m));
		// 39 gold fails and 40 succeeds leaving 0, so the charge is exactly the current price.
		m.gold = 40;
		assertTrue(wound.tryUpgrade(m));
		assertEquals(0, m.gold);
		assertEquals(1, wound.level);
		assertEquals(5, wound.power);
		// At maxLevel the upgrade is refused even with level 99 and 2^30 gold.
		wound.level = wound.maxLevel;
		m.level = 99;
		m.gold = 1 << 30;
		assertFalse(wound.tryUpgrade(m));
	}

	@Test
	public void skillLevelsSetTheirEffects() {
		Skill quake = new Skill(3);
		// The skill's own maxLevel, energyCost and baseValue are passed back, so only the level
		// changes.
		quake.applyLevel(2, quake.maxLevel, quake.energyCost, quake.baseValue);
		assertEquals(18, quake.power);
		assertEquals(70, quake.duration);
		assertEquals(30, quake.delay);
		Skill weak = new Skill(202);
		weak.applyLevel(3, weak.maxLevel, weak.energyCost, weak.baseValue);
		assertEquals(15, weak.chance);
		assertEquals(200, weak.percent);
	}

	@Test
	public void addItemStacksFillsTheFirstFreeSlotAndRefuses() {
		Monster h = hero(1);
		// Returns 0 on success. A slot keeps the item id in the high 16 bits and the count in the
		// low bits, so item 1 going from one to two reads 1 << 16 | 2.
		assertEquals(0, h.addItem(1));
		assertEquals(1 << 16 | 2, h.inventory[0]);
		assertEquals(0, h.addItem(5));
		assertEquals(5 << 16 | 1, h.inventory[3]);
		h.inventory[0] = 1 << 16 | 100;
		assertEquals("a stack holds 100", 1, h.addItem(1));
		// Adds new ids from 601 until slot 19, the twentieth, is taken.
		for (int item = 601; h.inventory[19] == 0; item++)
			h.addItem(item);
		assertEquals("no slot left", 2, h.addItem(2));
	}

	@Test
	public void removeItemKeepsTheFreeSlotsAtTheEnd() {
		Monster h = hero(1);
		h.addItem(5);
		h.removeItem(201);
		// With 201 removed, the later slots move down one, so slot 3 is empty again.
		assertArrayEquals(new int[] { 1 << 16 | 1, 401 << 16 | 1, 5 << 16 | 1, 0 }, java.util.Arrays.copyOf(h.inventory, 4));
	}

	@Test
	public void useItemTakesOneStartsTheHealAndUnbindsTheLastOne() {
		Monster h = hero(1);
		h.addItem(1);
		// This is a binding that the last use of item 1 is expected to clear.
		h.skillSlots[5] = 0x360001;
		// 0 for an item not held, 1 when one is used with more left, 2 when the last is used.
		assertEquals(0, h.useItem(3));
		assertEquals(1, h.useItem(1));
		assertEquals(0x10, h.statusFlags & 0x10);
		assertEquals(7, h.healAmount);
		assertEquals(2, h.useItem(1));
		assertEquals(201, h.inventory[0] >> 16);
		assertEquals(0, h.skillSlots[5]);
		h.hp = 10;
		// Ten updates move hp from 10 to 17, the whole healAmount of 7.
		for (int tick = 0; tick < 10; tick++)
			h.update(h, 0, new Monster[0]);
		assertEquals(17, h.hp);
	}

	@Test
	public void calcDamageMissesMoreAgainstHigherLevelsAndRollsItsRange() {
		Monster m = hero(5);
		// The seed makes the 4000 rolls repeatable, so the count windows hold.
		Monster.random.setSeed(5);
		int misses = 0;
		java.util.Set<Integer> seen = new java.util.TreeSet<Integer>();
		for (int i = 0; i < 4000; i++) {
			int d = m.calcDamage(3, 5, 50, 5, 7, 0, 0, 0, 0);
			if (d == 0)
				misses++;
			else
				seen.add(d);
		}
		// A 25 percent miss chance gives about 1000 misses in 4000 rolls.
		assertTrue("5 + 2 * 10 percent miss", misses > 880 && misses < 1120);
		assertEquals("[2, 3, 4]", seen.toString());
		misses = 0;
		for (int i = 0; i < 4000; i++)
			if (m.calcDamage(3, 5, 50, 5, 5, 0, 100, 0, 0) == 0)
				misses++;
		// 80 percent of 4000 is 3200.
		assertTrue("misses are capped at 80 percent", misses > 3040 && misses < 3360);
		seen.clear();
		for (int i = 0; i < 400; i++)
			seen.add(m.calcDamage(3, 5, 50, 9, 5, 0, 0, 100, 150));
		seen.remove(0);
		// 6 is the top roll 4 at 150 percent, and 3 is the bottom roll 2 at 150 percent.
		assertEquals("a critical blow takes the multiplier", "[3, 4, 6]", seen.toString());
		assertTrue(m.lastHit);
	}

	@Test
	public void quakeLowersTheAttackOfWhomItStruck() {
		Monster h = hero(1), m = new Monster(3, 2, null, null, false, 5);
		h.skills[4].level = 2;
		m.statusFlags = 1;
		assertEquals(8, m.getMonsterAttackMax(h));
		assertEquals(3, m.getMonsterAttackMin(h));
		m.statusFlags = 2;
		// Flag 2 cuts both bounds to 70 percent under integer division: 8 becomes 5 and 3 becomes
		// 2.
		assertEquals(8 * 70 / 100, m.getMonsterAttackMax(h));
		assertEquals(3 * 70 / 100, m.getMonsterAttackMin(h));
	}

	@Test
	public void expToNextLevelAndLevelUpCarryTheSurplus() {
		Monster h = hero(1);
		assertEquals(12, h.getExpToNextLevel());
		h.level = 5;
		assertEquals(8 * 13, h.getExpToNextLevel());
		h.level = 13;
		assertEquals(15 * h.getExpReward(13), h.getExpToNextLevel());
		h.level = 1;
		h.exp = 40;
		// 40 exp covers 12 to reach level 2 and 25 to reach level 3, leaving 3, and hp is refilled
		// to the maximum.
		h.levelUp();
		assertEquals(3, h.level);
		assertEquals(40 - 12 - 25, h.exp);
		assertEquals(h.getMaxHp(), h.hp);
	}
}
