package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * An SMS purchase from the system menu, which this host cannot send ("支付失败", nothing granted);
 * a purchase the test pays for itself; the full-version page, whose "否" sends the player to map 201, where a
 * townsman's page opens and closes.
 */
public class PurchaseTest {
	private final Phone phone = Phone.start();

	private int phase() {
		return phone.getInt("UpgradeScreen", "phase");
	}

	private boolean open() {
		return (Boolean) Game.field(phone.get("GameScreen", "navigator"), "actionPending");
	}

	private void confirm() {
		// actionPending together with phase 0 is the confirm page. Phase 4 is 支付失败 and phase 3 is
		// 支付成功.
		Phone.waitUntil("the confirm page", 2000, () -> open() && phase() == 0);
		phone.frames(15); // the page scrolls in
		phone.tap(Phone.SOFT_LEFT); // 是
	}

	@Test
	public void smsFailsPaidGrantsFullVersionGateStaysShut() throws Exception {
		Game.title(phone);
		Game.newGame(phone);
		int gold = phone.getInt("GameData", "gold");
		phone.tap(Phone.SOFT_LEFT); // the system menu
		phone.awaitGlobal("state", 9, 1000);
		phone.tap(Phone.FIRE); // 10000 gold
		confirm();
		// A failed SMS grants nothing: gold is unchanged and bankMoney stays 0.
		Phone.waitUntil("支付失败", 5000, () -> phase() == 4);
		assertEquals("gold", gold, phone.getInt("GameData", "gold"));
		assertEquals("SMS sent", 0, phone.getInt("unnamed.SmsSender", "bankMoney"));
		phone.frames(15);
		phone.tap(Phone.FIRE); // 重试
		Phone.waitUntil("the confirm page", 1000, () -> phase() == 0);
		phone.frames(15);
		phone.tap(Phone.SOFT_RIGHT); // 否
		Phone.waitUntil("the system menu", 1000, () -> !open());

		phone.call("unnamed.SmsSender", "saveBankMoney", 1); // stands in for one paid SMS
		phone.tap(Phone.FIRE);
		// With one paid SMS in store, this confirm succeeds without sending.
		confirm();
		Phone.waitUntil("支付成功", 2000, () -> phase() == 3);
		assertEquals("gold", gold + 10000, phone.getInt("GameData", "gold"));
		// Re-reads the stored count. Zero shows the paid SMS was used up in storage, not just in
		// memory.
		phone.call("unnamed.SmsSender", "loadBankMoney");
		assertEquals("SMS count kept", 0, phone.getInt("unnamed.SmsSender", "bankMoney"));
		// The record key is BUY_ followed by the save slot.
		assertNotNull("purchase record", phone.call("GameData", "loadRecord", "BUY_" + phone.getInt("GameData", "slotId")));
		phone.frames(15);
		phone.tap(Phone.SOFT_RIGHT); // 返回
		Phone.waitUntil("the system menu", 1000, () -> !open());
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitGlobal("state", 7, 1000);

		Object navigator = phone.get("GameScreen", "navigator");
		// setStage is private, so it is found on the navigator's own class and opened up.
		Method setStage = navigator.getClass().getDeclaredMethod("setStage", int.class);
		setStage.setAccessible(true);
		setStage.invoke(navigator, 1); // the full-version page, as script command 48 opens it
		confirm();
		Phone.waitUntil("支付失败", 5000, () -> phase() == 4);
		assertFalse("full version", (Boolean) phone.get("GameData", "fullVersion"));
		phone.frames(15);
		phone.tap(Phone.FIRE); // 重试
		Phone.waitUntil("the confirm page", 1000, () -> phase() == 0);
		phone.frames(15);
		phone.tap(Phone.SOFT_RIGHT); // 否
		// 否 on the full-version page moves play to map 201, and fullVersion stays false.
		Phone.waitUntil("map 201", 1000, () -> phone.global("mapId") == 201);
		assertFalse("full version", (Boolean) phone.get("GameData", "fullVersion"));

		// an NPC's service in the town, after the score upload that entering it offers (取消): the NPC at x 392 opens its page
		// (the use list), and the right soft key leaves it
		Phone.waitUntil("the score upload", 2000, () -> (Boolean) Game.field(navigator, "showingScore"));
		phone.frames(15);
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitGlobal("state", 7, 20000);
		Game.walkTo(phone, 392);
		Game.awaitOkIcon(phone);
		phone.tap(Phone.FIRE);
		assertEquals("NPC service", 14, phone.global("state"));
		phone.tap(Phone.SOFT_RIGHT);
		assertEquals("back in play", 7, phone.global("state"));
	}
}
