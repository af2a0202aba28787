package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * File-level check of the resources tools/res/gen.py writes, in the layouts of their loaders
 * (SpriteData.load, TileMap.loadMap, ResourceLoader.loadShortArray / loadIntMatrix / loadStringArray /
 * loadIntArrayLogged / loadIntJagged / loadShortJagged), and of the ids and counts the code indexes.
 * The loaders themselves find resources only inside MicroEmulator, so the layouts are read here directly.
 */
public class ResourcesTest {
	static final Path RES = FontCoverageTest.RESOURCES;
	static final int ANIM_COUNT = 63, IMAGE_COUNT = 110, TILE = 16;

	static DataInputStream open(String name) throws IOException {
		Path p = RES.resolve(name.substring(1));
		assertTrue(name, Files.exists(p));
		return new DataInputStream(Files.newInputStream(p));
	}

	static int[] pngSize(String name) throws IOException {
		try (DataInputStream in = open(name)) {
			assertEquals(name + " is a PNG", 0x89504e47, in.readInt());
			in.skipBytes(12);
			return new int[] {in.readInt(), in.readInt()};
		}
	}

	/** A sprite as SpriteData.load reads it. */
	static final class Sprite {
		short[] images;
		List<short[]> modules = new ArrayList<>();
		List<short[][]> frames = new ArrayList<>(); // {parts, box}
		List<short[]> entries = new ArrayList<>(); // per anim: frame, duration, nibbles ...
		List<short[]> motions = new ArrayList<>(); // per anim: velX, velY, accX, accY, flags

		Sprite(int id) throws IOException {
			try (DataInputStream in = open("/anim/" + id + ".anim")) {
				images = shorts(in, in.readShort());
				for (int n = in.readShort(); n > 0; n--) {
					modules.add(shorts(in, 5));
				}
				for (int n = in.readShort(); n > 0; n--) {
					short[] parts = shorts(in, in.readShort() * 4);
					frames.add(new short[][] {parts, shorts(in, 8)});
				}
				for (int n = in.readShort(); n > 0; n--) {
					int count = in.readShort();
					assertTrue("anim " + id + " entries 1..127", count > 0 && count < 128);
					entries.add(shorts(in, count * 3));
					motions.add(shorts(in, 5));
				}
				assertEquals("anim " + id + " read to its end", -1, in.read());
			}
		}

		static short[] shorts(DataInputStream in, int n) throws IOException {
			short[] a = new short[n];
			for (int i = 0; i < n; i++) {
				a[i] = in.readShort();
			}
			return a;
		}
	}

	static Sprite[] sprites() throws IOException {
		Sprite[] s = new Sprite[ANIM_COUNT];
		for (int i = 0; i < ANIM_COUNT; i++) {
			s[i] = new Sprite(i);
		}
		return s;
	}

	@Test
	public void spritesHaveWhatTheCodeIndexes() throws IOException {
		Sprite[] s = sprites();
		// {sprite, frames, anims}: UI frames (GameScreen, WorldView, Screen), setAnim ids (Actor, Player2)
		int[][] need = {{12, 130, 1}, {13, 96, 1}, {17, 16, 8}, {53, 10, 2}, {54, 4, 2}, {55, 15, 1}, {59, 1, 1},
				{58, 4, 4}, {50, 4, 8}, {0, 1, 57}, {2, 1, 57}, {51, 1, 57}, {52, 1, 57}, {3, 1, 57}, {4, 1, 57},
				{11, 1, 10}, {14, 1, 3}, {29, 1, 4}, {32, 1, 4}, {1, 1, 1}, {62, 1, 1}, {40, 1, 2}};
		for (int[] n : need) {
			assertTrue("sprite " + n[0] + " frames", s[n[0]].frames.size() >= n[1]);
			assertTrue("sprite " + n[0] + " anims", s[n[0]].entries.size() >= n[2]);
		}
		assertEquals("sprite 50: flying half + resting half", 0, s[50].entries.size() % 2);
		for (int id = 0; id < ANIM_COUNT; id++) {
			Sprite sp = s[id];
			for (short img : sp.images) {
				assertTrue("sprite " + id + " image " + img, img >= 0 && img < IMAGE_COUNT);
				pngSize("/actor/" + img + ".png");
			}
			for (short[] m : sp.modules) {
				int[] size = pngSize("/actor/" + m[4] + ".png");
				assertTrue("sprite " + id + " lists image " + m[4], contains(sp.images, m[4]));
				assertTrue("sprite " + id + " module inside its image", m[0] >= 0 && m[1] >= 0 && m[2] > 0 && m[3] > 0
						&& m[0] + m[2] <= size[0] && m[1] + m[3] <= size[1]);
			}
			for (short[][] f : sp.frames) {
				for (int p = 0; p < f[0].length; p += 4) {
					assertTrue("sprite " + id + " part module", f[0][p] < sp.modules.size());
				}
			}
			for (short[] e : sp.entries) {
				for (int k = 0; k < e.length; k += 3) {
					assertTrue("sprite " + id + " entry frame", e[k] >= 0 && e[k] < sp.frames.size());
					assertTrue("sprite " + id + " duration fits Actor.frameTime (a byte)", e[k + 1] > 0 && e[k + 1] < 128);
					assertEquals("sprite " + id + " nibbles (move speed, hit type, sound, label) stay 0", 0, e[k + 2]);
				}
			}
		}
		short[] walk = s[0].motions.get(1);
		assertTrue("the player walks: anim 1 has velX", walk[0] > 0);
		assertTrue("the player falls: anim 15 has gravity", s[0].motions.get(15)[3] > 0);
		assertTrue("sprite 12 keeps actorImages 36, 37, 65 loaded", contains(s[12].images, (short) 36)
				&& contains(s[12].images, (short) 37) && contains(s[12].images, (short) 65));
	}

	static boolean contains(short[] a, short v) {
		for (short x : a) {
			if (x == v) {
				return true;
			}
		}
		return false;
	}

	static short[] shortArray(String name) throws IOException {
		try (DataInputStream in = open(name)) {
			short[] a = Sprite.shorts(in, in.readInt());
			assertEquals(name + " read to its end", -1, in.read());
			return a;
		}
	}

	static int[][] intMatrix(String name) throws IOException {
		try (DataInputStream in = open(name)) {
			int[][] m = new int[in.readInt()][in.readInt()];
			for (int[] row : m) {
				for (int j = 0; j < row.length; j++) {
					row[j] = in.readInt();
				}
			}
			assertEquals(name + " read to its end", -1, in.read());
			return m;
		}
	}

	static String dialog(int id) throws IOException {
		try (DataInputStream in = open("/dalog_data/" + id + ".t")) {
			assertTrue("dialog " + id + " has a string", in.readShort() >= 1);
			return in.readUTF();
		}
	}

	static String pad(int map) {
		String s = String.valueOf(map);
		return s.length() < 3 ? "00".substring(s.length() - 1) + s : s;
	}

	/** TileMap.loadMap: header, tile layers, cell flags; tiles inside the tileset, room for the 240x320 view. */
	static void checkScene(int map) throws IOException {
		try (DataInputStream in = open("/scene/" + pad(map) + ".map")) {
			int[] tilesets = new int[in.readByte()];
			for (int i = 0; i < tilesets.length; i++) {
				tilesets[i] = in.readByte();
			}
			int layers = in.readByte(), tw = in.readByte(), th = in.readByte(), cols = in.readShort(), rows = in.readShort();
			assertTrue("map " + map + " header", layers - 1 <= tilesets.length && tw == TILE && th == TILE
					&& cols * tw >= 240 && rows * th >= 320);
			for (int l = 0; l < layers - 1; l++) {
				int[] size = pngSize("/map/" + tilesets[l] + ".png");
				for (int c = cols * rows; c > 0; c--) {
					int t = in.readShort();
					assertTrue("map " + map + " tile in its tileset", t == -1 || (t & 0x1fff) < (size[0] / tw) * (size[1] / th));
				}
			}
			in.skipBytes(cols * rows);
			assertEquals("map " + map + " read to its end", -1, in.read());
		}
		pngSize("/map/bk" + map / 100 + ".png");
	}

	@Test
	public void mapsTablesAndScriptsFitTogether() throws IOException {
		Sprite[] s = sprites();
		int[] maps = {2, 101, 102, 201, 221}; // attract, GameData.startMap, second map, townMap, behind the full-version gate
		for (int map : maps) {
			checkScene(map);
			short[] t = shortArray("/m_s_date/" + map + ".bin");
			assertEquals("map " + map + ": 11 shorts a row", 0, t.length % 11);
			int players = 0;
			for (int r = 0; r < t.length; r += 11) {
				assertTrue("map " + map + " row sprite", t[r] >= 0 && t[r] < ANIM_COUNT);
				assertTrue("map " + map + " row anim", t[r + 1] < s[t[r]].entries.size());
				players += (t[r + 2] & 0x50) == 0x50 ? 1 : 0;
				if (t[r + 9] == 6 || t[r + 9] == 7) {
					assertTrue("map " + map + " gate is persistent (arrival placement)", (t[r + 2] & 0x10) != 0);
					short[] there = shortArray("/m_s_date/" + t[r + 5] + ".bin");
					boolean entry = false;
					for (int q = 0; q < there.length; q += 11) {
						entry |= (there[q + 9] == 6 || there[q + 9] == 7) && there[q + 3] == t[r + 4];
					}
					assertTrue("map " + map + " gate arrives at entry " + t[r + 4] + " of map " + t[r + 5], entry);
				}
				if (t[r + 9] == 16) {
					intMatrix("/story_data/" + t[r + 5] + ".bin");
				}
				if (t[r] == 50) {
					assertTrue("a placed pickup starts in the flying half", t[r + 1] < s[50].entries.size() / 2);
				}
			}
			assertEquals("map " + map + ": one player row (flags 0x50)", 1, players);
		}
		try (Stream<Path> stories = Files.list(RES.resolve("story_data"))) {
			for (Path p : (Iterable<Path>) stories::iterator) {
				int[][] m = intMatrix("/story_data/" + p.getFileName());
				for (int r = 0; r < m.length; r++) {
					assertEquals("8 columns", 8, m[r].length);
					assertTrue("rows in step", m[r][6] >= 1 && r + m[r][6] <= m.length && m[r][7] == 0);
					assertTrue("command known to ScriptRunner", m[r][0] >= 1 && m[r][0] <= 56);
					if (m[r][0] == 1 || m[r][0] == 29) {
						assertTrue("dialog text", dialog(m[r][1]).length() > 0);
					}
				}
			}
		}
		intMatrix("/story_data/002.bin");
		intMatrix("/story_data/101.bin");
		for (int id : new int[] {0, 49, 50, 51, 52, 53, 63}) { // 0: shown when the attract scene ends
			assertTrue("text " + id, dialog(id).length() > 0);
		}
	}

	static int[][] jagged(String name, boolean ints) throws IOException {
		try (DataInputStream in = open(name)) {
			int[][] a = new int[in.readInt()][];
			for (int i = 0; i < a.length; i++) {
				a[i] = new int[in.readInt()];
				for (int j = 0; j < a[i].length; j++) {
					a[i][j] = ints ? in.readInt() : in.readShort();
				}
			}
			assertEquals(name + " read to its end", -1, in.read());
			return a;
		}
	}

	@Test
	public void tasksHaveARowInEveryTable() throws IOException {
		int tasks;
		try (DataInputStream in = open("/data/TaskData.bin")) { // loadIntArrayLogged: 6 ints a task
			int n = in.readInt();
			tasks = n / 6;
			assertTrue(tasks > 0 && n % 6 == 0);
			in.skipBytes(4 * n);
			assertEquals(-1, in.read());
		}
		int[][] life = jagged("/data/TaskNewLife.bin", true);
		assertEquals(tasks, life.length);
		for (int[] row : life) {
			for (int t : row) {
				assertTrue("follow-up task id", t < tasks);
			}
		}
		for (String f : new String[] {"TaskAwardRes", "TaskFindRes", "KillEnemy"}) {
			int[][] pairs = jagged("/data/" + f + ".bin", false);
			assertEquals(f, tasks, pairs.length);
			for (int[] row : pairs) {
				assertEquals(f + " pairs", 0, row.length % 2);
			}
		}
	}

	@Test
	public void imagesAndSoundsTheCodeOpens() throws IOException {
		String[] sizes = {"UI/loading 190 20", "UI/splash 181 162", "UI/moneynum 70 7", "UI/hitnum1 120 11",
				"UI/hitnum2 120 11", "UI/hitnum3 140 16", "UI/hitnum4 130 15", "UI/hitnum5 130 15", "UI/NpcIcon 324 21",
				"UI/bossBlood 190 30", "UI/upgame 240 160", "actor/36 48 48", "actor/37 48 48", "actor/65 128 16",
				"logo_s 1 1", "logo_c 1 1", "UI/film 1 1", "UI/ppIcon 1 1", "UI/skillsicon 1 1", "UI/magicicon 1 1",
				"UI/namebk 1 1", "UI/listIcon 1 1", "UI/point 1 1", "UI/speedkey 1 1", "UI/line1 1 1", "UI/line2 1 1",
				"UI/num1 1 1", "UI/dalog 1 1", "UI/label 1 1"};
		for (String line : sizes) {
			String[] f = line.split(" ");
			int[] size = pngSize("/" + f[0] + ".png");
			assertTrue(f[0] + " size", size[0] >= Integer.parseInt(f[1]) && size[1] >= Integer.parseInt(f[2]));
		}
		String screen = new String(Files.readAllBytes(FontCoverageTest.ROOT.resolve("src/main/java/main/Screen.java")), "UTF-8");
		Matcher m = Pattern.compile("soundNames = new String\\[\\]\\{([^}]*)\\}").matcher(screen);
		assertTrue("Screen.soundNames", m.find());
		Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(m.group(1));
		while (name.find()) {
			try (DataInputStream in = open("/sound/" + name.group(1))) {
				int magic = in.readInt();
				assertTrue(name.group(1), magic == 0x4d546864 || magic == 0x52494646); // MThd, RIFF
			}
		}
	}
}
