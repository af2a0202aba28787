/*
 * Starts one Phone for the whole class and leaves it waiting at state 8. GameData.reset runs
 * before each test, so every test starts from the state reset leaves. call, num and table reach
 * GameData's static methods and fields reflectively through that Phone. The tests cover level-up
 * from the levels table, the HP floor, the attack values, buying against gold, the five-star cap,
 * task states changing on an item pickup, and a save to slot 2 read back after a reset.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/**
 * GameData's rules on its shipped tables, called in the running game while it waits at the
 * sound prompt (state 8), where nothing else touches GameData. The save round trip goes
 * through MicroEmulator's record stores (kept in memory, so not across a restart).
 */
public class GameDataRulesTest {
	private static Phone phone;

	@BeforeClass
	public static void startGame() {
		phone = Phone.start();
		phone.awaitGlobal("state", 8, 30000);
	}

	@Before
	public void newGame() {
		call("reset");
	}

	private static Object call(String name, Object... args) {
		return phone.call("GameData", name, args);
	}

	private static int num(String name, Object... args) {
		// Results come back boxed as whatever type the method returns; Number.intValue accepts any
		// of them.
		return ((Number) call(name, args)).intValue();
	}

	private static int[][] table(String name) {
		return (int[][]) phone.get("GameData", name);
	}

	@Test
	public void experienceRaisesTheLevelAndRefillsHp() {
		int maxHp = num("getMaxHp", 0);
		call("damagePlayer", 0, 50);
		// levels[0][0] is the experience needed to leave level 1. One point short stays at level
		// 1, the last point reaches level 2, and the level-up refills HP to the new maximum even
		// after the 50 damage.
		int need = table("levels")[0][0];
		call("addExp", 0, need - 1);
		assertEquals(1, num("getLevel", 0));
		call("addExp", 0, 1);
		assertEquals(2, num("getLevel", 0));
		assertTrue(num("getMaxHp", 0) > maxHp);
		assertEquals(num("getMaxHp", 0), num("getHp", 0));
		// A very large gain stops at a level equal to the number of rows in the table.
		call("addExp", 0, 1000000);
		assertEquals("capped at the table's last level", table("levels").length, num("getLevel", 0));
	}

	@Test
	public void damageAndCombatStats() {
		int hp = num("getHp", 0);
		call("damagePlayer", 0, 7);
		assertEquals(hp - 7, num("getHp", 0));
		// Damage of twice the HP floors at 0 rather than going negative.
		call("damagePlayer", 0, hp * 2);
		assertEquals("HP stops at 0 (dead)", 0, num("getHp", 0));
		int base = num("getBaseAttack", 0);
		// (a Method reflected more than 15 times fails in the MIDlet class loader: keep it under)
		for (int i = 0; i < 10; i++) {
			int a = num("getAttack", 0);
			assertTrue(a == base || a == 2 * base);
		}
		assertTrue("worn equipment counts", base > table("levels")[0][3]);
		assertTrue(num("getEnemyMaxHp", 5, true) > num("getEnemyMaxHp", 5, false));
		assertTrue(num("getEnemyDefense", 10, false) > num("getEnemyDefense", 1, false));
		// Spending 20 succeeds on the starting MP and fails once MP is set to 10.
		assertTrue((Boolean) call("spendMp", 0, 20));
		call("setMp", 0, 10);
		assertFalse("too little MP for the special attack", (Boolean) call("spendMp", 0, 20));
	}

	@Test
	public void buyingNeedsEnoughGold() {
		int price = num("getItemPrice", 104);
		// One gold short, the purchase is refused and leaves gold and count unchanged; at the
		// exact price it succeeds and gold reaches 0.
		phone.set("GameData", "gold", price - 1);
		assertFalse((Boolean) call("buyItem", 104, 1));
		assertEquals(price - 1, phone.getInt("GameData", "gold"));
		assertEquals(0, num("getItemCount", 104));
		phone.set("GameData", "gold", price);
		assertTrue((Boolean) call("buyItem", 104, 1));
		assertEquals(0, phone.getInt("GameData", "gold"));
		assertEquals(1, num("getItemCount", 104));
		// A change of -1 takes the one bought item back out.
		call("changeItem", 104, 1, -1);
		assertEquals(0, num("getItemCount", 104));
	}

	@Test
	public void starsStopAtFive() {
		assertEquals("the starting sword is worn", 130, num("getEquipId", 0, 0));
		int attack = num("getBaseAttack", 0);
		// Eight upgrades from the start would go past five, so the star level must clamp at 5
		// while the base attack still rises.
		for (int i = 0; i < 8; i++) {
			call("upgradeStar", 0, 0);
		}
		assertEquals(5, num("getStarLevel", 0, 0));
		assertTrue(num("getBaseAttack", 0) > attack);
	}

	@Test
	public void aTaskIsDoneWhileAnEarlierOneIsStillOpen() {
		// Task data is loaded first, because the states set below are held in it.
		phone.call("TaskManager", "loadTaskData");
		phone.call("TaskManager", "setState", 1, 2); // the abbot's bandits, none killed
		phone.call("TaskManager", "setState", 2, 2); // the herb
		// Picking up item 141 moves task 2 from state 2 to 3 while task 1 stays at 2, so
		// completing a task does not wait for earlier ones.
		call("addItem", 141, 1);
		assertEquals("the herb task is done", 3, phone.call("TaskManager", "getState", 2));
		assertEquals(2, phone.call("TaskManager", "getState", 1));
	}

	@Test
	public void saveThenLoadRestoresTheGame() {
		phone.call("TaskManager", "loadTaskData");
		call("addExp", 0, 500);
		call("addItem", 107, 4);
		call("upgradeStar", 0, 0);
		phone.set("GameData", "gold", 777);
		int level = num("getLevel", 0);
		// Slot 2 is written and checked through checkSlot and slotLevel. reset drops back to level
		// 1, and readSlot must restore the level, gold, the four items and one star.
		call("saveGame", 2);
		assertTrue((Boolean) call("checkSlot", 2));
		assertEquals(level, ((int[]) phone.get("GameData", "slotLevel"))[2]);
		call("reset");
		assertEquals(1, num("getLevel", 0));
		call("readSlot", 2);
		assertEquals(level, num("getLevel", 0));
		assertEquals(777, phone.getInt("GameData", "gold"));
		assertEquals(4, num("getItemCount", 107));
		assertEquals(1, num("getStarLevel", 0, 0));
	}
}
