/*
 * JUnit makes one instance per test, so Phone.start() runs in the field initialiser for each test,
 * and NAME_ASCENDING runs the tests in the order a, b, c. Test a steps frame by frame for up to 60
 * s and records each change of state, tagging state 7 with its map id. It answers state 8 with the
 * left soft key and state 16 with FIRE. Tests b and c start from Game.title, drive the title menu
 * by keys, and read titleItem, menuSub and the menu's page fields by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up to the title menu, scrolling it, and its settings, help and about pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	private final Phone p = Phone.start();

	@Test
	public void a_startGoesFromLogoThroughSoundPromptAndAttractSceneToTitle() {
		List<String> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		while (p.global("state") != 5 && System.currentTimeMillis() < end) {
			String s = p.global("state") + (p.global("state") == 7 ? "@" + p.global("mapId") : "");
			// Repeats of the last entry are skipped, so the list holds each change of state rather
			// than each frame.
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) {
				seen.add(s);
			}
			if (s.equals("8")) {
				assertFalse("sound before the prompt", (Boolean) p.get("Globals", "soundOn"));
				p.tap(Phone.SOFT_LEFT);
				assertTrue("是 turns the sound on", (Boolean) p.get("Globals", "soundOn"));
			} else if (s.equals("16")) {
				p.tap(Phone.FIRE);
			}
			p.frames(1);
		}
		seen.add("" + p.global("state"));
		// remove(Object) drops only the first "4" seen, which the expected sequence leaves out.
		seen.remove("4");
		assertEquals("[1, 6, 8, 7@2, 16, 5]", seen.toString());
		assertEquals("attract film", 1, p.getInt("GameScreen", "filmId"));
		assertEquals("cursor on item 1", 1, p.global("titleItem"));
	}

	@Test
	public void b_titleMenuScrollsWithSlideAndWraps() {
		Game.title(p);
		// Holding DOWN until menuStep reaches 2 checks the slide before release; the eight frames
		// after each key let the slide settle.
		p.press(Phone.DOWN);
		Phone.waitUntil("the menu slides down", 1000, () -> p.getInt("GameScreen", "menuStep") == 2);
		p.release(Phone.DOWN);
		p.frames(8);
		assertEquals(2, p.global("titleItem"));
		// From item 2, two UPs pass item 1 and wrap to 9; one DOWN from 9 wraps back to 1.
		p.keys(Phone.UP);
		p.frames(8);
		p.keys(Phone.UP);
		p.frames(8);
		assertEquals("wraps to the last of 9", 9, p.global("titleItem"));
		p.keys(Phone.DOWN);
		p.frames(8);
		assertEquals("wraps to the first", 1, p.global("titleItem"));
		assertEquals(5, p.global("state"));
	}

	@Test
	public void c_settingsHelpAndAboutOpenFromTitleAndReturn() {
		Game.title(p);
		select(6);
		assertEquals("settings", 11, p.global("state"));
		assertEquals(2, ((Number) Game.field(p.get("cMIDlet", "gameScreen"), "menuSub")).intValue());
		boolean sound = (Boolean) p.get("Globals", "soundOn");
		p.tap(Phone.FIRE);
		assertEquals("更改 toggles the sound", !sound, p.get("Globals", "soundOn"));
		p.tap(Phone.SOFT_RIGHT);
		assertEquals("返回", 5, p.global("state"));
		// Items 7 and 8 open text pages with menuSub 3 and 4. DOWN advances pageIndex by one but
		// not past pageCount - 1, so a one-page text stays on page 0.
		for (int item = 7; item <= 8; item++) {
			select(item);
			assertEquals(item - 4, ((Number) Game.field(p.get("cMIDlet", "gameScreen"), "menuSub")).intValue());
			p.frames(2);
			int pages = (Integer) Game.field(Game.menu(p), "pageCount");
			assertTrue("item " + item + " has text pages", pages >= 1);
			int page = (Integer) Game.field(Game.menu(p), "pageIndex");
			p.keys(Phone.DOWN);
			assertEquals("down turns the page", Math.min(page + 1, pages - 1), Game.field(Game.menu(p), "pageIndex"));
			p.tap(Phone.SOFT_RIGHT);
			assertEquals(5, p.global("state"));
		}
	}

	private void select(int item) {
		p.scrollTo(item);
		p.tap(Phone.FIRE);
	}
}
