/*
 * Lists each shipped resource directory in the source tree, loads every file through the game's
 * own loaders inside the phone, and checks the indexes the game's code relies on. A Logger
 * appender added before each test collects messages logged on the test thread that contain "err"
 * or "出错". The after-hook fails if any were collected, so errors the loaders only print still fail
 * the run. Sprites are loaded once per test instance and cached. Their frame and anim counts bound
 * the image, actor-table and UI checks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/**
 * Every shipped file (listed from src/main/resources) read back in the phone through the game's own
 * loaders and checked for what the code indexes; errors the loaders only print (Map_err, ...err...) fail too.
 */
public class ResourcesLoadTest {
	private static final String RES = "src/main/resources/";
	private final Phone p = Phone.start();
	private final List<String> errors = new ArrayList<>();
	/**
	 * Captured when the instance is built, so the appender counts only messages logged on the test
	 * thread and ignores the emulator's own threads.
	 */
	private final Thread self = Thread.currentThread();
	private final LoggerAppender log = e -> {
		// String.valueOf turns a null message into "null", so the checks below never meet a null.
		String m = String.valueOf(e.getMessage());
		if (Thread.currentThread() == self && (m.toLowerCase().contains("err") || m.contains("出错"))) {
			errors.add(m);
		}
	};
	private Object[] sprites;

	@Before
	public void listen() {
		Logger.addAppender(log);
	}

	@After
	public void noLoaderError() {
		Logger.removeAppender(log);
		// Comparing against "[]" puts every collected error into the failure message.
		assertEquals("loader errors", "[]", errors.toString());
	}

	static String[] shipped(String dir) {
		// The path is relative to the working directory, so the tests must run from the project
		// root. The order of names is whatever the file system returns.
		return new File(RES + dir).list();
	}

	static int id(String file) {
		// The number before the first dot: "12.anim" gives 12, "002.bin" gives 2. A name without a
		// dot makes substring throw.
		return Integer.parseInt(file.substring(0, file.indexOf('.')));
	}

	private Object res(String loader, String path) {
		// Goes through Phone.call, so the loader is looked up in the MIDlet's class loader and its
		// overload is chosen by argument type. A null result fails with the path as the message.
		Object o = p.call("unnamed.ResourceLoader", loader, path);
		assertNotNull(path, o);
		return o;
	}

	private Image image(String path) {
		return (Image) res("loadImage", path);
	}

	@SuppressWarnings("unchecked") // a field of a game object
	static <T> T f(Object o, String name) throws ReflectiveOperationException {
		Field fd = o.getClass().getDeclaredField(name);
		fd.setAccessible(true);
		return (T) fd.get(o);
	}

	/** /anim/0 .. animCount-1 through SpriteData.load, each read to its end. */
	private Object[] sprites() throws Exception {
		// JUnit builds a new instance for each test method, so each test that needs sprites reads
		// all anims once.
		if (sprites == null) {
			sprites = new Object[p.getInt("GameData", "animCount")];
			for (String a : shipped("anim")) {
				// The game loads only ids 0 to animCount-1, so a shipped anim at or beyond
				// animCount would never be used.
				assertTrue(a + " is below animCount", id(a) < sprites.length);
			}
			Constructor<?> c = p.type("SpriteData").getDeclaredConstructor();
			Method load = p.type("SpriteData").getDeclaredMethod("load", InputStream.class);
			c.setAccessible(true);
			load.setAccessible(true);
			for (int i = 0; i < sprites.length; i++) {
				InputStream in = (InputStream) res("openResource", "/anim/" + i + ".anim");
				sprites[i] = c.newInstance();
				try {
					load.invoke(sprites[i], in);
				} catch (InvocationTargetException e) {
					// Unwraps the reflective wrapper so the failure shows the loader's own
					// exception together with the anim id.
					throw new AssertionError("anim " + i, e.getCause());
				}
				assertTrue("anim " + i, (Boolean) f(sprites[i], "loaded"));
				// A further read returning -1 shows that load consumed the whole stream. Leftover
				// bytes mean the file and the reader disagree on the format.
				assertEquals("anim " + i + " read to its end", -1, in.read());
			}
		}
		return sprites;
	}

	private int anims(int i) throws Exception {
		// One count byte per anim, so the array length is the number of anims.
		return ((byte[]) f(sprites()[i], "counts")).length;
	}

	private int frames(int i) throws Exception {
		// Eight shorts per frame: a table of 80 shorts gives 10 frames.
		return ((short[]) f(sprites()[i], "animTable")).length / 8;
	}

	@Test
	public void spritesAndImages() throws Exception {
		Object[] s = sprites();
		// {sprite, frames, anims}: UI frames (GameScreen, WorldView, Screen), setAnim ids (Actor, Player)
		int[][] need = {{12, 130, 1}, {13, 96, 1}, {17, 16, 8}, {53, 10, 2}, {54, 4, 2}, {55, 15, 1}, {59, 1, 1},
				{58, 4, 4}, {50, 4, 8}, {0, 1, 57}, {2, 1, 57}, {51, 1, 57}, {52, 1, 57}, {3, 1, 57}, {4, 1, 57},
				{11, 1, 10}, {14, 1, 3}, {29, 1, 4}, {32, 1, 4}, {1, 1, 1}, {62, 1, 1}, {40, 1, 2}};
		for (int[] n : need) {
			// Each row sets minimums. For example, {12, 130, 1} needs sprite 12 to have at least
			// 130 frames and at least one anim.
			assertTrue("sprite " + n[0] + " frames, anims", frames(n[0]) >= n[1] && anims(n[0]) >= n[2]);
		}
		// table() later requires placed pickups of sprite 50 to use an anim below anims(50)/2, so
		// the count must split evenly.
		assertEquals("sprite 50: flying half + resting half", 0, anims(50) % 2);
		// One slot per actor image. Each image is loaded the first time any sprite's frameIndex
		// names it, so an image shared by several sprites is loaded once.
		Image[] img = new Image[p.getInt("GameData", "actorImageCount")];
		for (int i = 0; i < s.length; i++) {
			String at = "sprite " + i + " ";
			short[] ids = f(s[i], "frameIndex"), rects = f(s[i], "frameRects");
			short[][] parts = f(s[i], "frameSequences"), entries = f(s[i], "frameData");
			for (short k : ids) {
				assertTrue(at + "image " + k, k >= 0 && k < img.length);
				img[k] = img[k] != null ? img[k] : image("/actor/" + k + ".png");
			}
			// The fifth short is an image id. It must appear as a whole number in this sprite's
			// frameIndex, and the rectangle must fit inside that image: x 10 with w 20 needs a
			// width of at least 30.
			for (int r = 0; r < rects.length; r += 5) { // x, y, w, h, image
				Image m = img[rects[r + 4]];
				assertTrue(at + "module inside a listed image", java.util.Arrays.toString(ids).matches(".*\\b" + rects[r + 4] + "\\b.*")
						&& rects[r] >= 0 && rects[r + 1] >= 0 && rects[r + 2] > 0 && rects[r + 3] > 0
						&& rects[r] + rects[r + 2] <= m.getWidth() && rects[r + 1] + rects[r + 3] <= m.getHeight());
			}
			for (short[] f : parts) {
				for (int k = 0; k < f.length; k += 4) {
					// Parts are groups of four shorts, and the first of each group is a module
					// index below rects.length / 5.
					assertTrue(at + "part module", f[k] >= 0 && f[k] < rects.length / 5);
				}
			}
			for (short[] e : entries) { // counts and Actor.frameTime are bytes
				assertTrue(at + "1..127 entries", e.length > 0 && e.length <= 3 * 127);
				// Entries are triples whose first two values are a frame index below this sprite's
				// frame count and a duration from 1 to 127. The third value is not checked.
				for (int k = 0; k < e.length; k += 3) {
					assertTrue(at + "entry frame, duration", e[k] >= 0 && e[k] < frames(i) && e[k + 1] > 0 && e[k + 1] < 128);
				}
			}
		}
		// Four shorts per anim, so index 4 is anim 1's velX and index 63 (15 * 4 + 3) is anim 15's
		// accY.
		short[] player = f(s[0], "motions"); // per anim: velX, velY, accX, accY
		assertTrue("the player walks (anim 1 velX) and falls (anim 15 gravity)", player[4] > 0 && player[63] > 0);
		// drawn from actorImages directly, so some sprite's table must load them
		assertTrue("actorImages 36, 37, 65 loaded", img[36] != null && img[37] != null && img[65] != null);
		// Every file in UI must decode as an image, not only the ones named in the size list
		// below.
		for (String u : shipped("UI")) {
			image("/UI/" + u);
		}
		// every image the code names by path (GameScreen, UpgradeScreen), at least the size it draws
		String[] sizes = {"UI/loading 190 20", "UI/splash 181 162", "UI/moneynum 70 7", "UI/hitnum1 120 11",
				"UI/hitnum2 120 11", "UI/hitnum3 140 16", "UI/hitnum4 130 15", "UI/hitnum5 130 15", "UI/NpcIcon 324 21",
				"UI/bossBlood 190 30", "UI/upgame 240 160", "actor/36 48 48", "actor/37 48 48", "actor/65 128 16",
				"logo_s", "logo_c", "UI/film", "UI/ppIcon", "UI/skillsicon", "UI/magicicon", "UI/namebk", "UI/listIcon",
				"UI/point", "UI/speedkey", "UI/line1", "UI/line2", "UI/num1", "UI/dalog", "UI/label"};
		for (String line : sizes) {
			// Appending " 1 1" gives a bare name a 1x1 minimum ("logo_s" splits to logo_s, 1, 1).
			// Entries that carry sizes use their own first two numbers and ignore the extras.
			String[] w = (line + " 1 1").split(" ");
			Image m = image("/" + w[0] + ".png");
			assertTrue(w[0] + " size", m.getWidth() >= Integer.parseInt(w[1]) && m.getHeight() >= Integer.parseInt(w[2]));
		}
	}

	/** An actor table: rows of 11 shorts on loaded sprites; the map's own table has the player row, once. */
	private short[] table(String path) throws Exception {
		short[] t = (short[]) res("loadShortArray", path);
		// Column 0 is the sprite, column 1 its anim, and column 2 the flags.
		assertEquals(path + ": 11 shorts a row", 0, t.length % 11);
		int players = 0;
		for (int r = 0; r < t.length; r += 11) {
			assertTrue(path + " row sprite", t[r] >= 0 && t[r] < sprites().length && t[r + 1] < anims(t[r]));
			assertTrue(path + " a placed pickup starts in the flying half", t[r] != 50 || t[r + 1] < anims(50) / 2);
			// A row counts as the player only when both bits of 0x50 (0x10 and 0x40) are set.
			players += (t[r + 2] & 0x50) == 0x50 ? 1 : 0;
		}
		// Map tables under /m_ must hold exactly one player row, and every other table none.
		assertEquals(path + ": player rows (flags 0x50)", path.startsWith("/m_") ? 1 : 0, players);
		return t;
	}

	@Test
	public void mapsTablesAndScripts() throws Exception {
		Game.title(p); // where nothing draws or loads the tile map
		for (String m : shipped("scene")) {
			int map = id(m);
			String at = "map " + map + " ";
			// The background is chosen by the map id divided by 100: map 201 uses /map/bk2.png.
			p.call("unnamed.TileMap", "loadMap", "/scene/" + m, "/map/bk" + map / 100 + ".png");
			// Checked after each map, so a failure names the map instead of waiting for the
			// after-hook.
			assertEquals(at + "loads", "[]", errors.toString());
			assertTrue(at + "fills the 240x320 view", (Integer) p.call("unnamed.TileMap", "getPixelWidth") >= 240
					&& (Integer) p.call("unnamed.TileMap", "getPixelHeight") >= 320);
			assertEquals(at + "tile width", 16, p.getInt("unnamed.TileMap", "tileWidth"));
			assertNotNull(at + "background", p.get("unnamed.TileMap", "backgroundImage"));
			Image[] sets = (Image[]) p.get("unnamed.TileMap", "tilesets");
			short[][] tiles = (short[][]) p.get("unnamed.TileMap", "layerTiles");
			for (int l = 0; l < tiles.length; l++) {
				// A tileset holds (width/16) * (height/16) tiles, so a 64x32 image gives 8. A tile
				// of -1 is skipped, and only the low 13 bits are compared.
				int n = (sets[l].getWidth() / 16) * (sets[l].getHeight() / 16);
				for (short t : tiles[l]) {
					assertTrue(at + "tile in its tileset", t == -1 || (t & 0x1fff) < n);
				}
			}
			short[] t = table("/m_s_date/" + map + ".bin");
			for (int r = 0; r < t.length; r += 11) {
				// Rows whose column 9 is 6 or 7 are gates. Column 5 is the target map, and the
				// target's table must hold a gate whose column 3 equals this gate's column 4.
				if (t[r + 9] == 6 || t[r + 9] == 7) {
					assertTrue(at + "gate is persistent (arrival placement)", (t[r + 2] & 0x10) != 0);
					short[] there = (short[]) res("loadShortArray", "/m_s_date/" + t[r + 5] + ".bin");
					boolean entry = false;
					for (int q = 0; q < there.length; q += 11) {
						entry |= (there[q + 9] == 6 || there[q + 9] == 7) && there[q + 3] == t[r + 4];
					}
					assertTrue(at + "gate arrives at entry " + t[r + 4] + " of map " + t[r + 5], entry);
				} else if (t[r + 9] == 16) { // event trigger: runs story extra0
					// The story file named in column 5 must load.
					res("loadIntMatrix", "/story_data/" + t[r + 5] + ".bin");
				}
			}
		}
		// With one table per scene and every scene's table loaded above, no table is left without
		// a map.
		assertEquals("a scene for every actor table", shipped("scene").length, shipped("m_s_date").length);
		for (String d : shipped("s_date")) { // put before any map's table
			table("/s_date/" + d);
		}
		res("loadIntMatrix", "/story_data/002.bin"); // the attract scene
		res("loadIntMatrix", "/story_data/" + p.getInt("GameData", "startMap") + ".bin");
		for (String d : shipped("story_data")) {
			int[][] m = (int[][]) res("loadIntMatrix", "/story_data/" + d);
			for (int r = 0; r < m.length; r++) {
				String at = d + " row " + r + " ";
				assertEquals(at + "columns", 8, m[r].length);
				// Column 6 is the row count of the step: row r plus that count must not run past
				// the end. Column 7 must be 0.
				assertTrue(at + "in step", m[r][6] >= 1 && r + m[r][6] <= m.length && m[r][7] == 0);
				assertTrue(at + "command known to ScriptRunner", m[r][0] >= 1 && m[r][0] <= 56);
				// Commands 1 and 29 name a dialog in column 1, and that dialog file must exist.
				if (m[r][0] == 1 || m[r][0] == 29) {
					dialog(m[r][1]);
				}
			}
		}
		for (String d : shipped("dalog_data")) {
			dialog(id(d));
		}
		for (int d : new int[] {0, 49, 50, 51, 52, 53, 63}) { // 0 ends the attract scene; film subtitles
			dialog(d);
		}
	}

	private void dialog(int id) {
		String[] t = (String[]) res("loadStringArray", "/dalog_data/" + id + ".t");
		// A dialog passes only if it has at least one line and its first line is not empty.
		assertTrue("dialog " + id, t.length > 0 && t[0].length() > 0);
	}

	@Test
	public void tasksFontTextsAndSounds() throws Exception {
		p.call("TaskManager", "loadTaskResources");
		p.call("TaskManager", "loadTaskData");
		int[] data = (int[]) p.get("TaskManager", "taskData");
		// Six ints per task: 60 ints make 10 tasks.
		int tasks = data.length / 6;
		assertTrue("tasks, 6 ints each", tasks > 0 && data.length % 6 == 0);
		assertEquals("the abbot's task 1 is offered at the start", 1, p.call("TaskManager", "getState", 1));
		int[][] life = (int[][]) p.get("TaskManager", "lifeTasks");
		assertEquals("TaskNewLife rows", tasks, life.length);
		for (int[] row : life) {
			for (int t : row) {
				// Each follow-up id must index an existing task.
				assertTrue("follow-up task id", t >= 0 && t < tasks);
			}
		}
		for (String f : new String[] {"awardRes", "findRes", "killRes", "killEnemy"}) {
			short[][] pairs = (short[][]) p.get("TaskManager", f);
			assertEquals(f + " rows", tasks, pairs.length);
			for (short[] row : pairs) {
				// Each row holds pairs, so an odd length means a broken table.
				assertEquals(f + " pairs", 0, row.length % 2);
			}
		}
		p.call("StringTable", "load");
		String[][][] texts = (String[][][]) p.get("StringTable", "tasks");
		for (int t = 0; t < tasks; t++) {
			// Each task needs at least five text groups, and its first string must not be empty.
			assertTrue("texts of task " + t, texts.length > t && texts[t].length >= 5 && texts[t][0][0].length() > 0);
		}
		p.call("unnamed.BitmapFont", "loadFontFile", "/data/font.bin");
		String glyphs = (String) p.get("unnamed.BitmapFont", "glyphChars");
		assertTrue("font glyphs", p.getInt("unnamed.BitmapFont", "glyphSize") > 0 && glyphs.length() > 0
				&& ((byte[][]) p.get("unnamed.BitmapFont", "glyphBitmaps")).length == glyphs.length());
		for (String name : (String[]) f(p.get("GameScreen", "menu"), "soundNames")) {
			try (DataInputStream in = new DataInputStream((InputStream) res("openResource", "/sound/" + name))) {
				// readInt is big-endian, so each constant is the header's four ASCII bytes. Any
				// name not ending in .mid must start with RIFF.
				assertEquals(name, name.endsWith(".mid") ? 0x4d546864 : 0x52494646, in.readInt()); // MThd, RIFF
			}
		}
	}
}
