/*
 * Drives the score upload and the ranking list the way a player reaches them, waiting on
 * UpgradeScreen.phase and Globals.state after each key. First a successful upload (phase 3) and
 * the ranking from the title, which must list exactly one player. Then MBoxClient.refused forces
 * the upload onto its failure page (phase 5), and it is reset at once. Finally the ranking is
 * opened again from the in-game system menu. The Phone is shared by the whole JVM, so a flag left
 * set here would carry into later steps.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Score upload (title item 4) and ranking (title item 3, system menu) through the QQ community stand-in. */
public class RankingTest {
	private final Phone phone = Phone.start();

	private Object rankings() {
		// Stays null until the list reply has arrived, so the waits below poll it rather than
		// reading it once.
		return Game.field(phone.get("GameScreen", "navigator"), "rankings");
	}

	private int phase() {
		return phone.getInt("UpgradeScreen", "phase");
	}

	@Test
	public void uploadRankAndBack() {
		Game.title(phone);
		phone.scrollTo(4);
		phone.tap(Phone.FIRE);
		phone.frames(5);
		phone.tap(Phone.SOFT_LEFT); // 免费上传
		Phone.waitUntil("the upload and best-score replies", 5000, () -> phase() == 3);
		phone.tap(Phone.SOFT_RIGHT); // 返回游戏
		phone.scrollTo(3);
		phone.tap(Phone.FIRE);
		phone.awaitGlobal("state", 87, 2000);
		Phone.waitUntil("the list", 5000, () -> rankings() != null);
		String[][] list = (String[][]) rankings();
		assertEquals("one player", 1, list.length);
		assertEquals("QQ玩家", list[0][1]);
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitGlobal("state", 5, 1000);

		// Makes the client refuse the upload. It is set back to false right after the failure
		// page, before play goes on.
		phone.set("com.tencent.mbox.MBoxClient", "refused", true);
		phone.scrollTo(4);
		phone.tap(Phone.FIRE);
		phone.frames(5);
		phone.tap(Phone.SOFT_LEFT);
		Phone.waitUntil("the failure page", 5000, () -> phase() == 5);
		phone.tap(Phone.SOFT_RIGHT);
		phone.set("com.tencent.mbox.MBoxClient", "refused", false);

		phone.scrollTo(1);
		Game.newGame(phone);
		phone.tap(Phone.SOFT_LEFT); // the system menu
		phone.awaitGlobal("state", 9, 1000);
		// The fourth system-menu item is the ranking: three DOWN presses from the first item, then
		// FIRE.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitGlobal("state", 87, 1000);
		Phone.waitUntil("the list", 5000, () -> rankings() != null);
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitGlobal("state", 9, 1000);
	}
}
