package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 4's end: the player's death. Without the full version the revive offer asks for nothing: HP and MP come back
 * at once, with its tip; a key and the player gets up.
 */
public class DeathTest {
	@Test
	public void deathInTheTrialRevivesAtOnce() {
		Phone p = Game.title(Phone.start());
		Game.newGame(p);
		Phone.waitUntil("the HUD's HP bar over the map and the actors", 3000, () -> p.pixel(10, 7) == 0xE02020);
		p.call("GameData", "setHp", 0, 1);
		p.call("GameData", "setMp", 0, 0);
		for (int i = 0; i < 300 && (Integer) Game.field(Game.player(p), "animId") != 19; i++) {
			Game.dialogs(p);
			Game.takePickup(p);
			Game.hold(p, Phone.RIGHT, 2); // into the bandits
		}
		assertEquals("falls dead", 0, p.call("GameData", "getCount", 0));
		String tip = ((String[]) p.get("StringTable", "texts"))[169];
		Phone.waitUntil("the revive's tip", 5000, () -> tip.equals(Game.field(Game.menu(p), "popupText")));
		assertEquals("HP back", p.call("GameData", "getMaxHp", 0), p.call("GameData", "getCount", 0));
		assertEquals("MP back", p.call("GameData", "getMaxMp", 0), p.get("GameData", "mp"));
		assertFalse("no purchase page", (Boolean) Game.field(p.get("GameScreen", "navigator"), "actionPending"));
		p.tap(Phone.FIRE);
		Phone.waitUntil("gets up", 3000, () -> (Integer) Game.field(Game.player(p), "animId") == 16);
		assertEquals("in play", 7, p.global("tickCounter"));
	}
}
