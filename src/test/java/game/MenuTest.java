package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In one game: the bag of the game menu (F2), an NPC's shop, the system menu (F1). */
public class MenuTest {
	private final Phone p = Phone.start();

	@Test
	public void bagUseShopBuyAndSystemMenuBackToTitle() {
		Game.title(p);
		Game.newGame(p);

		// the game menu: F2 -> tabs; role panel; bag -> item -> 使用 -> on the player: the potion heals and is gone
		p.call("GameData", "setHp", 0, 100);
		// F2 is the right soft key. HP was set to 100 on the line above, so the 60-point heal has
		// to read exactly 160.
		p.tap(Phone.SOFT_RIGHT);
		assertEquals("game menu", 17, p.global("state"));
		p.tap(Phone.FIRE);
		assertEquals("role panel", 1, p.global("subState"));
		p.keys(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals("bag", 2, p.global("subState"));
		int potions = Game.count(p, 100);
		p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// Three FIREs go bag, item, 使用. This value is the target step, where the next FIRE picks
		// the player.
		assertEquals("target of 使用", 2000000, p.global("subState"));
		p.tap(Phone.FIRE);
		// 100 + 60 = 160.
		assertEquals("小药瓶 heals 60", 160, p.call("GameData", "getHp", 0));
		assertEquals(potions - 1, Game.count(p, 100));
		back(p);
		p.keys(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals("equipment", 3, p.global("subState"));
		p.tap(Phone.LEFT);
		// LEFT from page 0 wraps to the last page. An index of 2 means three equipment pages.
		assertEquals("left from the first page: the last", 2, Game.field(Game.menu(p), "equipIndex"));
		back(p);

		// the medicine monk's shop: buy the first item of shop 0
		Game.walkTo(p, 168);
		Game.awaitOkIcon(p);
		p.tap(Phone.FIRE);
		assertEquals("NPC service", 14, p.global("state"));
		int gold = p.getInt("GameData", "gold");
		int price = (Integer) p.call("GameData", "getItemPrice", 100);
		potions = Game.count(p, 100);
		// Five FIREs go from the NPC's service page to one finished purchase of item 100. The
		// count depends on the shop's page flow.
		p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals("bought", potions + 1, Game.count(p, 100));
		assertEquals("paid", gold - price, p.getInt("GameData", "gold"));
		back(p);

		// the system menu: F1 -> sound item toggles the sound, help opens and returns, 返回标题 asks, then goes to the title
		p.tap(Phone.SOFT_LEFT);
		assertEquals("system menu", 9, p.global("state"));
		p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		boolean sound = (Boolean) p.get("Globals", "soundOn");
		p.tap(Phone.FIRE);
		assertEquals(!sound, p.get("Globals", "soundOn"));
		p.keys(Phone.DOWN, Phone.FIRE);
		assertEquals("help", 11, p.global("state"));
		p.tap(Phone.SOFT_RIGHT);
		assertEquals("back to the system menu", 9, p.global("state"));
		p.keys(Phone.DOWN, Phone.FIRE);
		assertEquals("asks first", 9, p.global("state"));
		p.tap(Phone.SOFT_LEFT);
		p.awaitGlobal("state", 5, 5000);
	}

	/** Backs out of menus to play. */
	private static void back(Phone p) {
		// Deeper menus need several right-soft taps. It stops as soon as state 7 (play) shows up,
		// and gives up after six.
		for (int i = 0; i < 6 && p.global("state") != 7; i++) {
			p.tap(Phone.SOFT_RIGHT);
		}
		assertEquals("back in play", 7, p.global("state"));
	}
}
