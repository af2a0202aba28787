/*
 * Pauses the phone at the title menu and checks that the frame counter stops, that it stays
 * stopped on the press-a-key page after resume, and that one key only unpauses, leaving the title
 * cursor where it was.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone pauses the game (hideNotify) and resumes it: the "press a key" page, then back where it was. */
public class PauseTest {
	@Test
	public void pausePageThenBack() throws Exception {
		Phone phone = Phone.start();
		Game.title(phone);
		Object screen = phone.get("cMIDlet", "gameScreen");
		// Kept so the end can show that the waking DOWN did not also move the title cursor.
		int item = phone.global("titleItem");
		phone.pause();
		assertTrue("paused", (Boolean) phone.get("Globals", "paused"));
		int frame = (Integer) Game.field(screen, "frameCounter");
		phone.frames(6);
		assertEquals("the loop stops", frame, Game.field(screen, "frameCounter"));
		phone.resume();
		// Resuming alone does not restart the loop; it waits on the page for a key.
		phone.frames(6);
		assertTrue("the press-a-key page", (Boolean) phone.get("Globals", "paused"));
		assertEquals("the title waits", frame, Game.field(screen, "frameCounter"));
		phone.tap(Phone.DOWN);
		phone.frames(6);
		assertFalse("paused", (Boolean) phone.get("Globals", "paused"));
		assertEquals("state", 5, phone.global("state"));
		assertEquals("the key only wakes the game", item, phone.global("titleItem"));
		assertNotEquals("the title runs", frame, Game.field(screen, "frameCounter"));
	}
}
