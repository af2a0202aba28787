package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The meridian tutorial (task 0) that the game menu's meridian store drives: taken from the master, a meridian
 * opened in the store finishes it as the menu closes; story 23 runs and shows the guide page; the meridian system is
 * open, so the meridian's effect applies and the meridian pack's purchase page opens.
 */
public class TutorialTest {
	@Test
	public void openingAMeridianFinishesTheTutorial() {
		Phone p = Game.title(Phone.start());
		Game.newGame(p);
		p.call("TaskManager", "setState", 0, 1); // offered, as claiming the abbot's task does (PlayTest)
		Game.walkTo(p, 224);
		Game.awaitOkIcon(p);
		p.keys(Phone.FIRE, Phone.FIRE); // the master's offer, 接受
		// Task 0's states as these asserts use them: 1 offered, 2 accepted, 4 done.
		assertEquals("accepted", 2, p.call("TaskManager", "getState", 0));
		Game.dialogs(p);

		String[] texts = (String[]) p.get("StringTable", "texts");
		p.set("GameData", "gold", 1200);
		// Read before the meridian opens, to check the +100 below.
		int hp = (Integer) p.call("GameData", "getMaxHp", 0);
		p.tap(Phone.SOFT_RIGHT);
		assertEquals("the tip to the 经脉 tab", texts[160], Game.field(Game.menu(p), "tipText"));
		// Four steps right from the first tab reach 经脉.
		p.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals("meridian store", 5, p.global("subState"));
		assertEquals("the tip to open one", texts[161], Game.field(Game.menu(p), "tipText"));
		p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // 带脉, 是
		assertEquals("opened and the menu closed: done", 4, p.call("TaskManager", "getState", 0));
		assertEquals("the system is open", true, p.get("GameData", "meridiansOpen"));
		assertEquals("带脉: +100 max HP", hp + 100, p.call("GameData", "getMaxHp", 0));

		// Runs at most 100 frames, advancing dialogs until state 17 shows subState 7.
		for (int i = 0; i < 100 && !(p.global("state") == 17 && p.global("subState") == 7); i++) {
			Game.dialogs(p);
			p.frames(1);
		}
		assertEquals("story 23 ends on the guide page", 7, p.global("subState"));
		p.tap(Phone.FIRE);
		for (int i = 0; i < 30; i++) {
			Game.dialogs(p); // story 5: a task is done
			p.frames(1);
		}
		p.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil("the meridian pack's page", 2000,
				() -> (Boolean) Game.field(p.get("GameScreen", "navigator"), "actionPending"));
		// The meridian pack is entry 3 of the purchase page.
		assertEquals("经脉大礼包", 3, p.getInt("UpgradeScreen", "selectedIndex"));
	}
}
