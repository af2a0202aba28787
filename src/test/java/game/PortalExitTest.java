package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The portal link (title item 5) and the exit page (title item 9): its download link, then leaving ends the MIDlet. */
public class PortalExitTest {
	@Test
	public void portalDownloadLeave() {
		Phone phone = Phone.start();
		Game.title(phone);
		phone.scrollTo(5);
		phone.tap(Phone.FIRE);
		Phone.waitUntil("the portal link", 2000, () -> phone.urls.size() == 1);
		// The URL handed to platformRequest must be the Pay-Portal-Url application property,
		// unchanged.
		assertEquals(phone.midlet.getAppProperty("Pay-Portal-Url"), phone.urls.get(0));

		phone.scrollTo(9);
		phone.tap(Phone.FIRE);
		phone.awaitGlobal("state", 86, 1000);
		// Pages until a second URL arrives, at most ten taps.
		for (int i = 0; i < 10 && phone.urls.size() == 1; i++) {
			phone.tap(Phone.FIRE); // 下一页, then 立即下载 on the last page
		}
		assertEquals(phone.midlet.getAppProperty("Tj1Url"), phone.urls.get(1));
		// There is no purchase record before leaving, so the later record can only come from
		// destroyApp.
		assertNull(phone.call("GameData", "loadRecord", "BUY_0"));
		phone.press(Phone.SOFT_RIGHT); // 退出游戏 (no release: the MIDlet is gone by then)
		phone.awaitGlobal("state", 0, 1000);
		Phone.waitUntil("destroyApp saves the purchase record", 2000,
				() -> phone.call("GameData", "loadRecord", "BUY_0") != null);
		// MicroEmulator's current MIDlet changes once this one ends.
		Phone.waitUntil("the MIDlet ends", 2000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
