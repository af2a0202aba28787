package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The damage numbers of a fight, and its end: the player's death. Without the full version the revive offer asks for
 * nothing: HP and MP come back at once, with its tip; a key and the player gets up.
 */
public class DeathTest {
	@Test
	public void deathInTheTrialRevivesAtOnce() throws Exception {
		Phone p = Game.title(Phone.start());
		Game.newGame(p);
		// The HP bar's red at (10, 7) shows the map is in play.
		Phone.waitUntil("the HUD's HP bar over the map and the actors", 3000, () -> p.pixel(10, 7) == 0xE02020);
		damageNumbersAgeAndEnd(p);
		// With 1 HP, any hit kills. MP is 0, so its refill to the maximum can be seen.
		p.call("GameData", "setHp", 0, 1);
		p.call("GameData", "setMp", 0, 0);
		// Animation 19 is the fall. Dialogs and pickups are cleared each round because they would
		// take the key. There are at most 300 rounds.
		for (int i = 0; i < 300 && (Integer) Game.field(Game.player(p), "animId") != 19; i++) {
			Game.dialogs(p);
			Game.takePickup(p);
			Game.hold(p, Phone.RIGHT, 2); // into the bandits
		}
		assertEquals("falls dead", 0, p.call("GameData", "getHp", 0));
		// The revive's tip is texts[169].
		String tip = ((String[]) p.get("StringTable", "texts"))[169];
		Phone.waitUntil("the revive's tip", 5000, () -> tip.equals(Game.field(Game.menu(p), "popupText")));
		assertEquals("HP back", p.call("GameData", "getMaxHp", 0), p.call("GameData", "getHp", 0));
		assertEquals("MP back", p.call("GameData", "getMaxMp", 0), p.get("GameData", "mp"));
		// No purchase was asked for.
		assertFalse("no purchase page", (Boolean) Game.field(p.get("GameScreen", "navigator"), "actionPending"));
		p.tap(Phone.FIRE);
		Phone.waitUntil("gets up", 3000, () -> (Integer) Game.field(Game.player(p), "animId") == 16);
		// State 7 is play.
		assertEquals("in play", 7, p.global("state"));
	}

	/**
	 * The damage numbers over the player (EffectLayer): each ages a frame at a time, a critical one (type 1) lasts two
	 * frames longer; a new number meeting a busy slot passes it, and the numbers go on to their end.
	 */
	private static void damageNumbersAgeAndEnd(Phone p) throws Exception {
		Object layer = Game.field(Game.player(p), "script");
		int[][] slots = (int[][]) Game.field(layer, "slots");
		Field next = layer.getClass().getDeclaredField("nextSlot");
		next.setAccessible(true);
		for (int i = 0; i < 3; i++) {
			// All three numbers are alike except index 4, the type (1 is critical). Index 5 is 1
			// while the number shows and becomes 0 when it ends.
			slots[i] = new int[] { 100, 200, 0, 12, i == 0 ? 1 : 0, 1 };
		}
		// Points past the three filled slots, so new hits do not write over them.
		next.setInt(layer, 3);
		Phone.waitUntil("the plain numbers end", 3000, () -> slots[2][5] == 0);
		assertEquals(0, slots[1][5]);
		assertEquals("the critical one still shows", 1, slots[0][5]);

		slots[0] = new int[] { 100, 200, 0, 12, 0, 1 };
		// Every slot is taken with slot 0 busy, so addDamage has to pass it. Slot 0 must still run
		// to its end.
		next.setInt(layer, slots.length);
		Method add = layer.getClass().getDeclaredMethod("addDamage", p.type("Actor"), int.class, boolean.class);
		add.setAccessible(true);
		add.invoke(layer, Game.player(p), 7, false);
		Phone.waitUntil("the busy slot's number ends", 3000, () -> slots[0][5] == 0);
	}
}
