package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules under the bag and the shop that main.GameDataRulesTest leaves out: selling pays half the
 * price, medicines heal HP, MP or both and never past the maximum. Run in the game at its title.
 */
public class RulesTest {
	private final Phone p = Game.title(Phone.start());

	private Object gd(String name, Object... args) {
		return p.call("GameData", name, args);
	}

	@Test
	public void sellingPaysHalfThePrice() {
		int id = 104;
		int price = (Integer) gd("getItemPrice", id);
		// Exactly enough for the two bought below, so gold drops to 0 and then holds only the
		// refund. A price of 30 gives 60, then 0, then 15 after selling one; integer halving
		// rounds down.
		p.set("GameData", "gold", 2 * price);
		int n = Game.count(p, id);
		assertTrue((Boolean) gd("buyItem", id, 2));
		assertEquals("one stack", n + 2, Game.count(p, id));
		gd("sellItem", id, 1);
		assertEquals("sold at half price", price / 2, p.getInt("GameData", "gold"));
		assertEquals(n + 1, Game.count(p, id));
	}

	@Test
	public void medicinesHealUpToTheMaximum() {
		int maxHp = (Integer) gd("getMaxHp", 0), maxMp = (Integer) gd("getMaxMp", 0);
		gd("setHp", 0, 10);
		gd("useItem", 0, 100);
		// Item 100 from 10 HP gives 70, so this needs a maximum of at least 70.
		assertEquals("小药瓶 +60 HP", 70, gd("getHp", 0));
		gd("setHp", 0, maxHp - 10);
		gd("useItem", 0, 100);
		assertEquals("capped", maxHp, gd("getHp", 0));
		gd("setMp", 0, 0);
		gd("useItem", 0, 105);
		assertEquals("小内力丹 +60 MP", Math.min(60, maxMp), p.getInt("GameData", "mp"));
		gd("setHp", 0, 1);
		gd("setMp", 0, 1);
		gd("useItem", 0, 106);
		assertEquals("金创药 heals both", Math.min(301, maxHp), gd("getHp", 0));
		assertEquals(Math.min(301, maxMp), p.getInt("GameData", "mp"));
	}
}
