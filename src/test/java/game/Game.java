package game;

import java.lang.reflect.Field;

/** Steps a user takes to reach a screen, shared by the tests that play the game; everything goes through keys. */
final class Game {
	private Game() {
	}

	/** Starts the game (once) and brings it to the title menu, answering the sound prompt "yes". */
	static Phone title(Phone p) {
		// Gives up after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (p.global("state") != 5) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no title menu (state " + p.global("state") + ")");
			}
			int s = p.global("state");
			// State 8 is the sound prompt, where the left soft key means yes. State 16 is a story
			// page, closed with OK.
			if (s == 8 || s == 16) {
				p.tap(s == 8 ? Phone.SOFT_LEFT : Phone.FIRE);
			}
			p.frames(1);
		}
		return p;
	}

	/** From the title menu (cursor on item 1): new game, through the intro film, into play on the start map. */
	static void newGame(Phone p) {
		// OK picks item 1. State 2 is the intro film and state 7 is play.
		p.tap(Phone.FIRE);
		p.awaitGlobal("state", 2, 40000);
		p.awaitGlobal("state", 7, 20000);
		story(p);
	}

	/** Reads the current story to its end: taps OK on each story page until the map's script has run. */
	static void story(Phone p) {
		int map = p.global("mapId");
		long end = System.currentTimeMillis() + 40000;
		// Done once the map's script has run (its state is not 0), the game is in play and cameraX
		// is 200 or less.
		while (mapState(p, map) == 0 || p.global("state") != 7 || p.global("cameraX") > 200) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the story of map " + map + " does not end");
			}
			if (p.global("state") == 16) {
				p.tap(Phone.FIRE);
			}
			p.frames(1);
		}
		p.frames(10);
	}

	static int mapState(Phone p, int map) {
		return ((int[]) p.get("GameData", "mapStates"))[map];
	}

	/** Holds a key for about n frames. */
	static void hold(Phone p, int key, int frames) {
		p.press(key);
		p.frames(frames);
		p.release(key);
		// Two more frames so the release is seen before the next key.
		p.frames(2);
	}

	/**
	 * Walks (holding left or right, pressing again when a popup took the key) until the player's x is past x; takes
	 * a pickup met on the way (a pickup pops aside at random when the player comes near, so it may lie anywhere).
	 */
	static void walkTo(Phone p, int x) {
		// The direction is fixed here. If the player is already at x, the loop ends at once.
		int key = x > px(p) ? Phone.RIGHT : Phone.LEFT;
		for (int i = 0; key == Phone.RIGHT ? px(p) < x : px(p) > x; i++) {
			// Fails after 300 frames.
			if (i == 300) {
				throw new AssertionError("the player does not reach x " + x + " (at " + px(p) + ")");
			}
			takePickup(p);
			// Presses again every 20 frames, since an open popup takes the held key.
			if (i % 20 == 0) {
				p.press(key);
			}
			p.frames(1);
		}
		p.release(key);
		p.frames(3);
	}

	/** The live actor of a record (0 = the player on the start map). */
	static Object actor(Phone p, int record) {
		return ((Object[]) p.get("Globals", "actorsBuffer"))[record];
	}

	static Object player(Phone p) {
		return actor(p, p.global("playerIndex"));
	}

	static int px(Phone p) {
		// posX has 8 fraction bits, so 0x1280 is x 18.
		return (Integer) field(player(p), "posX") >> 8;
	}

	static int py(Phone p) {
		return (Integer) field(player(p), "posY") >> 8;
	}

	static Object menu(Phone p) {
		return p.get("GameScreen", "menu");
	}

	/** An instance field (of the object's class or a superclass). */
	static Object field(Object o, String name) {
		// Searches from the object's own class up to its superclasses. A subclass field hides a
		// superclass field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static boolean pickupOpen(Phone p) {
		return (Boolean) field(menu(p), "pickupActive");
	}

	/** Takes the item of an open pickup popup (OK). */
	static void takePickup(Phone p) {
		if (pickupOpen(p)) {
			p.tap(Phone.FIRE);
		}
	}

	/** Reads any open dialog or story page to its end. */
	static void dialogs(Phone p) {
		// At most 20 taps, so a dialog that never closes cannot hang the loop.
		for (int i = 0; i < 20 && (p.global("state") == 16 || (Boolean) field(menu(p), "dialogActive")); i++) {
			p.tap(Phone.FIRE);
		}
	}

	/**
	 * Waits for the "press OK" icon that an NPC, a save point or a gate shows while the player touches it; first
	 * takes a pickup lying there too, whose popup would take the OK.
	 */
	static void awaitOkIcon(Phone p) {
		// Waits at least 10 frames, and up to 100 while a pickup popup stays open.
		for (int i = 0; i < 10 || i < 100 && pickupOpen(p); i++) {
			takePickup(p);
			p.frames(1);
		}
		Phone.waitUntil("the OK icon", 3000, () -> okIcon(p));
	}

	/** The "press OK" icon shows. */
	static boolean okIcon(Phone p) {
		// Frame 5 in cursorFrames[1] is the OK icon.
		return ((int[]) field(menu(p), "cursorFrames"))[1] == 5;
	}

	static int count(Phone p, int item) {
		return (Integer) p.call("GameData", "getItemCount", item);
	}
}
