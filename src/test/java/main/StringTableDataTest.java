/*
 * Reads the string files with DataInputStream in three nested shapes. The base shape is a short
 * count of writeUTF strings; the next is a short count of such lists, and the outer one is a short
 * count of those. text.bin and text_menu.bin must each be exactly one list of lists with no bytes
 * left over, and text_task.bin is a list of them. Indices and script ids the game uses are found
 * by regex over src/main/java and checked against the file sizes. KillEnemy.bin and TaskData.bin
 * are checked only when present.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * StringTable's data files parse in ResourceLoader's layouts (loadStringMatrix,
 * loadStringCube, loadStringArray) and hold every entry the callers in src/main/java
 * read. ResourceLoader itself finds resources only inside MicroEmulator, so the
 * layouts are read here directly.
 */
public class StringTableDataTest {
	static final Path DATA = FontCoverageTest.RESOURCES.resolve("data");

	@Test
	public void textsAndSymbolsCoverTheirCallers() throws IOException {
		String[][] table = readMatrix(DATA.resolve("text.bin"));
		assertEquals("rows: texts, symbols", 2, table.length);
		// A texts index only has to exist, while a symbols entry must also be non-empty.
		for (int i : used("StringTable\\.texts\\[(\\d+)\\]")) {
			assertTrue("texts[" + i + "]", i < table[0].length);
		}
		for (int i : used("StringTable\\.symbols\\[(\\d+)\\]")) {
			assertTrue("symbols[" + i + "]", i < table[1].length && table[1][i].length() > 0);
		}
		// Index 50 is checked directly rather than through the regex scan.
		assertFalse("the loading bar's label", table[0][50].isEmpty());
	}

	@Test
	public void menusHaveTheirSizes() throws IOException {
		String[][] menu = readMatrix(DATA.resolve("text_menu.bin"));
		assertEquals(10, menu.length);
		assertTrue("tips", menu[0].length > 0);
		assertEquals("title menu", 9, menu[1].length);
		assertEquals("system menu", 7, menu[2].length);
		assertEquals("extra menu", 6, menu[3].length);
		assertEquals("ranks", 10, menu[4].length);
		assertTrue("help", menu[5].length > 0);
		assertTrue("about", menu[6].length > 0);
		// Exactly 21 key names are expected, and each index that code reads as getKeyNames()[N]
		// must be non-empty.
		assertEquals("key names (ScriptRunner.buildFlagTable)", 21, menu[7].length);
		for (int i : used("getKeyNames\\(\\)\\[(\\d+)\\]")) {
			assertFalse("key name " + i, menu[7][i].isEmpty());
		}
		Path kills = DATA.resolve("KillEnemy.bin");
		if (Files.exists(kills)) {
			try (DataInputStream in = new DataInputStream(Files.newInputStream(kills))) {
				// The file holds an int row count, then for each row an int count of shorts read
				// in pairs, the first short of each pair being an index into menu[8]. A count of 4
				// reads two pairs.
				for (int rows = in.readInt(); rows > 0; rows--) {
					for (int n = in.readInt(); n > 0; n -= 2) {
						assertTrue("npcNames for enemy kind", in.readShort() < menu[8].length);
						in.readShort();
					}
				}
			}
		}
	}

	@Test
	public void everyTaskHasItsTexts() throws IOException {
		String[][][] tasks;
		try (DataInputStream in = new DataInputStream(Files.newInputStream(DATA.resolve("text_task.bin")))) {
			tasks = new String[in.readShort()][][];
			for (int i = 0; i < tasks.length; i++) {
				tasks[i] = readRows(in);
			}
		}
		for (String[][] task : tasks) {
			// Each task has five rows, and rows 0 and 2 hold exactly one string each.
			assertEquals("title, summary, description, rewards, details", 5, task.length);
			assertEquals(1, task[0].length);
			assertEquals(1, task[2].length);
		}
		Path taskData = DATA.resolve("TaskData.bin");
		if (Files.exists(taskData)) {
			try (DataInputStream in = new DataInputStream(Files.newInputStream(taskData))) {
				// Integer division by 6 turns the leading int into the number of tasks checked
				// against the texts; 60 needs at least 10 task entries.
				assertTrue("texts for every task in TaskData.bin", in.readInt() / 6 <= tasks.length);
			}
		}
	}

	@Test
	public void filmScriptsExist() throws IOException {
		// Every literal id in StringTable.getScript(N) needs a dalog_data/N.t file holding at
		// least one string.
		for (int id : used("StringTable\\.getScript\\((\\d+)\\)")) {
			Path p = FontCoverageTest.RESOURCES.resolve("dalog_data/" + id + ".t");
			assertTrue(p + " (StringTable.getScript)", Files.exists(p));
			try (DataInputStream in = new DataInputStream(Files.newInputStream(p))) {
				assertTrue(p.toString(), readStrings(in).length > 0);
			}
		}
	}

	/** The numbers in group 1 of every match of regex in src/main/java. */
	private static Set<Integer> used(String regex) throws IOException {
		Set<Integer> out = new TreeSet<>();
		Pattern pattern = Pattern.compile(regex);
		// Every file under src/main/java is scanned, not only .java ones.
		for (Path p : FontCoverageTest.files(FontCoverageTest.ROOT.resolve("src/main/java"))) {
			Matcher m = pattern.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			while (m.find()) {
				out.add(Integer.valueOf(m.group(1)));
			}
		}
		// An empty match set fails, so a regex that matches nothing in the source cannot let a
		// test pass vacuously.
		assertFalse("callers of " + regex, out.isEmpty());
		return out;
	}

	private static String[][] readMatrix(Path p) throws IOException {
		try (DataInputStream in = new DataInputStream(Files.newInputStream(p))) {
			String[][] rows = readRows(in);
			// read() returning -1 shows that the rows used the whole file.
			assertEquals(p + " has trailing bytes", -1, in.read());
			return rows;
		}
	}

	private static String[][] readRows(DataInputStream in) throws IOException {
		// Counts are signed shorts, so a count above 32767 reads as negative and the array
		// allocation throws.
		String[][] rows = new String[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readStrings(in);
		}
		return rows;
	}

	private static String[] readStrings(DataInputStream in) throws IOException {
		String[] a = new String[in.readShort()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readUTF();
		}
		return a;
	}
}
