/*
 * Starts the game in the headless phone and waits up to 10 s for Globals.graphics to be set. It
 * then checks that the state is positive, that frameTime advances past one Phone.FRAME within 2 s,
 * and that the Tj1Url property exists.
 */
package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator's Headless phone and its game thread runs. */
public class StartTest {
	@Test
	public void gameThreadRuns() {
		Phone phone = Phone.start();
		Phone.waitUntil("the game paints a frame", 10000, () -> phone.get("Globals", "graphics") != null);
		assertTrue("game state", phone.global("state") > 0);
		long t = (Long) phone.get("Globals", "frameTime");
		Phone.waitUntil("the next frames", 2000, () -> (Long) phone.get("Globals", "frameTime") > t + Phone.FRAME);
		assertNotNull(phone.midlet.getAppProperty("Tj1Url"));
	}
}
