/*
 * Drives the game through an in-emulator Phone. A new game walks to x 200 and then 268 twice,
 * confirms the save point with FIRE, and writes slots 0 and 1. It then remembers the player's x
 * and gold. restart ends the MIDlet, relaunches it through MicroEmulator's Common.initMIDlet, and
 * wraps the new MIDlet in a fresh Phone, so later reflective calls reach the reloaded classes.
 * After the restart the title must offer item 2 and the slot screen must still show both slots.
 * Deleting slot 1 must clear it, and loading slot 0 must restore map 101, the saved x and the
 * gold.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Saves at a save point into two of the 3 slots, quit the game, start it again in the same phone (its
 * record stores kept, as a phone keeps RMS), delete one slot and load the other from the title menu.
 */
public class SaveLoadTest {
	@Test
	public void slotsSurviveRestartAndLoadOrDelete() throws Exception {
		Phone p = Game.title(Phone.start());
		Game.newGame(p);
		for (int slot = 0; slot < 2; slot++) {
			// Each pass walks back out to x 200 and then onto 268, where the OK icon must appear
			// before FIRE opens the slot screen (state 18).
			Game.walkTo(p, 200);
			Game.walkTo(p, 268);
			Game.awaitOkIcon(p);
			p.tap(Phone.FIRE);
			Phone.waitUntil("save slots " + slot, 3000, () -> p.global("state") == 18);
			assertFalse("slot " + slot + " empty", ((boolean[]) p.get("GameData", "slotUsed"))[slot]);
			// The cursor starts on slot 0, as the next assertion shows on the first pass, so one
			// DOWN moves it to slot 1 for the second save.
			if (slot == 1) {
				p.keys(Phone.DOWN);
			}
			assertEquals(slot, p.getInt("GameScreen", "saveSlot"));
			// Two FIREs confirm the write; the test then waits for state 7 and 30 more frames
			// before walking again.
			p.keys(Phone.FIRE, Phone.FIRE);
			p.awaitGlobal("state", 7, 3000);
			p.frames(30);
		}
		int x = Game.px(p);
		int gold = p.getInt("GameData", "gold");
		assertTrue("saved away from the start", x > 200);

		Phone q = restart(p);
		Game.title(q);
		assertEquals("the title offers the saved game", 2, q.global("titleItem"));
		q.tap(Phone.FIRE);
		q.awaitGlobal("state", 18, 3000);
		assertTrue("slots kept over the restart", ((boolean[]) q.get("GameData", "slotUsed"))[0]);
		assertTrue(((boolean[]) q.get("GameData", "slotUsed"))[1]);
		assertEquals(gold, ((int[]) q.get("GameData", "slotGold"))[0]);

		// This key sequence moves to slot 1 and ends on its delete choice; both the in-memory flag
		// and checkSlot on its record store must then report it empty.
		q.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertFalse("删除 empties slot 1", ((boolean[]) q.get("GameData", "slotUsed"))[1]);
		assertFalse("and its store", (Boolean) q.call("GameData", "checkSlot", 1));

		// UP returns to slot 0 and the FIREs load it; the game passes state 2 before reaching
		// state 7, with up to 20 s allowed for loading.
		q.keys(Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		q.awaitGlobal("state", 2, 3000);
		q.awaitGlobal("state", 7, 20000);
		assertEquals("loaded map", 101, q.global("mapId"));
		// The restored x may differ from the saved one by up to 16.
		assertEquals("loaded place", x, Game.px(q), 16);
		assertEquals(gold, q.getInt("GameData", "gold"));
	}

	/** Ends the game as its exit page does (game state 0: the loop ends, destroyApp), and opens the jar again. */
	private static Phone restart(Phone old) throws Exception {
		old.set("Globals", "state", 0);
		// Waiting until MIDletBridge no longer reports the old MIDlet keeps initMIDlet from
		// starting while the old game is still current.
		Phone.waitUntil("the game ends", 5000, () -> MIDletBridge.getCurrentMIDlet() != old.midlet);
		// initMIDlet is called reflectively on the Common singleton, whose instance field is
		// private and made accessible first.
		Method init = Common.class.getMethod("initMIDlet", boolean.class);
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		init.invoke(common.get(null), true);
		// The relaunched MIDlet must be a main.cMIDlet other than the old one, and its display
		// must have a current Displayable before a Phone is built on it.
		Phone.waitUntil("the game starts again", 10000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet() != old.midlet
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("main.cMIDlet"));
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		Phone.waitUntil("its canvas shows", 10000, () -> MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
				&& MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null);
		// Phone's MIDlet constructor and its static phone field are reached reflectively; setting
		// the field makes code that reads it see the restarted game.
		Constructor<Phone> c = Phone.class.getDeclaredConstructor(MIDlet.class);
		c.setAccessible(true);
		Phone p = c.newInstance(m);
		Field f = Phone.class.getDeclaredField("phone");
		f.setAccessible(true);
		f.set(null, p);
		// A different Globals class shows the jar was loaded again by a new class loader rather
		// than the old classes being reused.
		assertNotSame("new classes", old.type("Globals"), p.type("Globals"));
		return p;
	}
}
