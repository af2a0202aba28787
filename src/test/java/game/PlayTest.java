package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In one game: a new game through film 2 and the map loading into play; walking, jumping,
 * taking the abbot's task, picking up an item, fighting two bandits to their death, the task's reward from the
 * abbot (and the meridian tutorial it leads to), passing a gate and back.
 */
public class PlayTest {
	@Test
	public void newGameFilmLoadingThenWalkJumpAndTakeATask() {
		Phone p = Game.title(Phone.start());
		p.tap(Phone.FIRE);
		assertEquals("intro film", 4, p.global("state"));
		assertEquals(2, p.getInt("GameScreen", "filmId"));
		Phone.waitUntil("typed subtitles", 10000, () -> Game.field(p.get("cMIDlet", "gameScreen"), "filmText") != null);
		// The film ends in loading (state 2), then play (state 7).
		p.awaitGlobal("state", 2, 40000);
		p.awaitGlobal("state", 7, 20000);
		assertEquals("start map", 101, p.global("mapId"));
		Game.story(p);

		int x = Game.px(p), y = Game.py(p);
		Game.hold(p, Phone.RIGHT, 8);
		assertTrue("walks right", Game.px(p) > x + 16);
		// flags[0] false means facing right.
		assertEquals("faces right", false, ((boolean[]) Game.field(Game.player(p), "flags"))[0]);
		p.press(Phone.UP);
		// UP is the jump. It stays held until the player rises 8 px, and landing must return to
		// the same y.
		Phone.waitUntil("jumps", 1000, () -> Game.py(p) < y - 8);
		p.release(Phone.UP);
		Phone.waitUntil("lands", 3000, () -> Game.py(p) == y);

		Game.walkTo(p, 112);
		Game.awaitOkIcon(p);
		int task = (Integer) p.call("TaskManager", "getState", 1);
		p.tap(Phone.FIRE);
		assertEquals("the abbot offers his task", true, Game.field(Game.menu(p), "choiceActive"));
		p.tap(Phone.FIRE);
		// The task's state steps by one per stage: +1 accepted, +2 both bandits dead, +3 reported.
		assertEquals("接受 takes it", task + 1, p.call("TaskManager", "getState", 1));
		Game.dialogs(p);

		int swords = Game.count(p, 130);
		// posX has 8 fraction bits, so 5120 >> 8 = 20 px.
		Game.walkTo(p, (Integer) Game.field(Game.actor(p, 5), "posX") >> 8); // where the sword fell: OK on its popup
		assertEquals("popup closed", false, Game.pickupOpen(p));
		assertEquals("taken into the bag", swords + 1, Game.count(p, 130));

		Object bandit = Game.actor(p, 8);
		int hp = (Integer) Game.field(bandit, "hp");
		int exp = p.getInt("GameData", "exp");
		assertEquals("a bandit", 3, Game.field(bandit, "type"));
		fight(p, bandit);
		assertTrue("hit to death", (Integer) Game.field(bandit, "hp") <= 0 && hp > 0);
		// Leaves time for the death and the experience award to follow the last hit.
		p.frames(40);
		assertTrue("experience for the kill", p.getInt("GameData", "exp") > exp);

		fight(p, Game.actor(p, 9));
		p.frames(40);
		assertEquals("two bandits killed: the task is done", task + 2, p.call("TaskManager", "getState", 1));
		Game.dialogs(p);
		Game.walkTo(p, 112);
		Game.awaitOkIcon(p);
		int gold = p.getInt("GameData", "gold"), potions = Game.count(p, 100);
		p.tap(Phone.FIRE);
		assertEquals("reported to the abbot", task + 3, p.call("TaskManager", "getState", 1));
		assertEquals("the reward's gold", gold + 200, p.getInt("GameData", "gold"));
		assertEquals("and its 2 小药瓶", potions + 2, Game.count(p, 100));
		assertEquals("the master offers the meridian tutorial", 1, p.call("TaskManager", "getState", 0));
		Game.dialogs(p);

		Game.walkTo(p, 560); // past the NPCs
		gate(p, Phone.RIGHT, 102);
		gate(p, Phone.LEFT, 101);
	}

	/** Walks up to an enemy and hits it until it dies. */
	private static void fight(Phone p, Object enemy) {
		// Capped at 400 rounds. Dialogs are cleared each round so they don't swallow keys. Beyond
		// 40 px it walks, otherwise it attacks.
		for (int i = 0; i < 400 && (Integer) Game.field(enemy, "hp") > 0; i++) {
			Game.dialogs(p);
			int dx = ((Integer) Game.field(enemy, "posX") >> 8) - Game.px(p);
			if (Math.abs(dx) > 40) {
				Game.hold(p, dx > 0 ? Phone.RIGHT : Phone.LEFT, 2);
			} else {
				p.tap(Phone.FIRE);
			}
		}
	}

	/** Walks into the gate on one side (fighting through, pressing OK at it) until the next map is in play. */
	private static void gate(Phone p, int key, int map) {
		// Stops as soon as loading (state 2) starts, then waits for play on the new map.
		for (int i = 0; i < 300 && p.global("state") != 2; i++) {
			Game.dialogs(p);
			Game.hold(p, key, 3);
			if (Game.okIcon(p)) {
				p.tap(Phone.FIRE);
			}
		}
		p.awaitGlobal("state", 7, 20000);
		assertEquals("through the gate", map, p.global("mapId"));
	}
}
