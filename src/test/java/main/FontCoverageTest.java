/*
 * Reads font.bin as a DataInputStream layout: an int glyph size, a writeUTF string of the covered
 * characters, then one bitmap per character. The first test checks this layout by file length. The
 * second test gathers text from two sources: the literals of every .java file under src/main/java,
 * and the writeUTF-shaped strings with a non-ASCII byte in resource files other than the font,
 * images and sounds. For each uncovered character it records the first file where that character
 * was seen. The TreeMap keeps the failure report sorted by character.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * File-level check of /data/font.bin (BitmapFont's layout): every character the game
 * can show, from the string literals in src/main/java and the writeUTF strings of the
 * data files under src/main/resources, has a glyph. tools/font/make_font.py rebuilds it.
 */
public class FontCoverageTest {
	/**
	 * Falls back to the working directory when the basedir property is absent.
	 */
	static final Path ROOT = Paths.get(System.getProperty("basedir", "."));
	static final Path RESOURCES = ROOT.resolve("src/main/resources");
	static final Path FONT = RESOURCES.resolve("data/font.bin");

	@Test
	public void fontHasBitmapFontsLayout() throws IOException {
		byte[] data = Files.readAllBytes(FONT);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int size = in.readInt();
		String chars = in.readUTF();
		assertEquals("glyph size", 12, size);
		// The header length is what has been consumed so far: 4 bytes for the int, plus 2 and the
		// UTF byte length of chars.
		int header = data.length - in.available();
		// Each glyph is size*size bits packed into bytes: 12*12/8 = 18 bytes per character, so 100
		// characters need 1800 bytes after the header.
		assertEquals("file length", header + chars.length() * (size * size / 8), data.length);
		assertTrue("U+3000 (TextLayout's tab)", chars.indexOf('\u3000') >= 0);
	}

	@Test
	public void everyShownCharacterHasAGlyph() throws IOException {
		DataInputStream in = new DataInputStream(Files.newInputStream(FONT));
		in.readInt();
		String glyphs = in.readUTF();
		in.close();
		Map<Character, String> missing = new TreeMap<>();
		for (Path p : files(ROOT.resolve("src/main/java"))) {
			if (p.toString().endsWith(".java")) {
				check(javaLiterals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)), glyphs, p, missing);
			}
		}
		for (Path p : files(RESOURCES)) {
			String name = p.getFileName().toString().toLowerCase();
			// The font itself and image or sound files are skipped; every other resource is
			// scanned for embedded strings.
			if (!p.equals(FONT) && !name.matches(".*\\.(png|mid|midi|wav|amr|mp3|ott)")) {
				for (String s : utfStrings(Files.readAllBytes(p))) {
					check(s, glyphs, p, missing);
				}
			}
		}
		assertTrue("no glyph in font.bin (run python3 tools/font/make_font.py): " + missing, missing.isEmpty());
	}

	private static void check(String text, String glyphs, Path where, Map<Character, String> missing) {
		for (char c : text.toCharArray()) {
			// Space and all control characters are exempt, because only characters above ' ' are
			// looked up.
			if (c > ' ' && glyphs.indexOf(c) < 0) {
				missing.putIfAbsent(c, ROOT.relativize(where).toString());
			}
		}
	}

	static List<Path> files(Path dir) throws IOException {
		// Files.walk descends recursively and is closed by the try; only regular files are kept.
		try (Stream<Path> s = Files.walk(dir)) {
			List<Path> out = new ArrayList<>();
			s.filter(Files::isRegularFile).forEach(out::add);
			return out;
		}
	}

	/** The text of every string and char literal of a Java source, escapes resolved. */
	static String javaLiterals(String src) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		int n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			// Comments are skipped so that quotes or apostrophes inside them do not start a
			// literal.
			if (src.startsWith("//", i)) {
				i = src.indexOf('\n', i);
				i = i < 0 ? n : i;
			} else if (src.startsWith("/*", i)) {
				// indexOf gives -1 for an unclosed comment, making i equal 1, which the next line
				// turns into the end of input.
				i = src.indexOf("*/", i + 2) + 2;
				i = i < 2 ? n : i;
			} else if (c == '"' || c == '\'') {
				i++;
				// Only the literal's own quote character ends it, so a ' inside "..." is kept as
				// text; code between literals is not collected.
				while (i < n && src.charAt(i) != c) {
					char d = src.charAt(i++);
					if (d == '\\') {
						d = src.charAt(i++);
						if (d == 'u') {
							// Java allows several u's in one Unicode escape, so all of them are
							// skipped before the four hex digits are parsed.
							while (src.charAt(i) == 'u') {
								i++;
							}
							d = (char) Integer.parseInt(src.substring(i, i + 4), 16);
							i += 4;
						} else if (d >= '0' && d <= '7') {
							int v = d - '0';
							// An octal escape continues only while v < 32, which caps it at three
							// digits and 377: \101 gives 1, then 8, then 65.
							while (i < n && src.charAt(i) >= '0' && src.charAt(i) <= '7' && v < 32) {
								v = v * 8 + src.charAt(i++) - '0';
							}
							d = (char) v;
						} else {
							// n, t, r, b and f map through two parallel strings; \\, \' and \"
							// fall through to the character itself.
							int k = "ntrbf".indexOf(d);
							d = k >= 0 ? "\n\t\r\b\f".charAt(k) : d;
						}
					}
					out.append(d);
				}
				// Steps past the closing quote.
				i++;
			} else {
				i++;
			}
		}
		return out.toString();
	}

	/** Every writeUTF string (u16 length, UTF-8 bytes) that holds a non-ASCII character. */
	static List<String> utfStrings(byte[] data) {
		List<String> out = new ArrayList<>();
		int i = 0;
		// Each offset is tried as a big-endian u16 length, as writeUTF writes it, so strings are
		// found without knowing the file's layout. A decodable string advances i past itself, and
		// any other offset moves one byte. For example, 00 03 followed by one 3-byte CJK character
		// yields one string and i moves by 5.
		while (i + 2 < data.length) {
			int len = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
			String s = len > 0 && i + 2 + len <= data.length ? decode(data, i + 2, len) : null;
			if (s != null) {
				out.add(s);
				i += 2 + len;
			} else {
				i++;
			}
		}
		return out;
	}

	/**
	 * Returns null for all-ASCII runs, invalid UTF-8, and text with control characters other than
	 * newline, tab and form feed. This filters out most byte pairs that only happen to look like a
	 * length.
	 */
	private static String decode(byte[] data, int off, int len) {
		boolean wide = false;
		for (int k = off; k < off + len; k++) {
			wide |= data[k] < 0;
		}
		if (!wide) {
			return null;
		}
		try {
			// A fresh decoder reports malformed input by throwing, unlike new String, which would
			// substitute replacement characters.
			String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, off, len)).toString();
			for (char c : s.toCharArray()) {
				if (c < ' ' && "\n\t\f".indexOf(c) < 0) {
					return null;
				}
			}
			return s;
		} catch (CharacterCodingException e) {
			return null;
		}
	}
}
