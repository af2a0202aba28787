#!/usr/bin/env python3
"""Builds src/main/resources/data/font.bin for unnamed.BitmapFont.

Glyphs come from WenQuanYi Bitmap Song 12px (Debian package xfonts-wqy,
wenquanyi_9pt.pcf). The character set is ASCII 0x21-0x7E, U+3000, and every
character of every string/char literal in src/main/java and of every UTF
string (writeUTF layout) in the files under src/main/resources.

Layout (BitmapFont.loadFontFile): int glyphSize, UTF glyph characters, then
per glyph glyphSize*glyphSize bits, row after row, MSB first, 1 = ink.

It first rewrites the text data (make_text.py). Run: python3 tools/font/make_font.py
(needs: apt-get install -y xfonts-wqy). Exits 1 if a character has no glyph.
"""
import os
import re
import struct
import sys

import make_text

PCF = '/usr/share/fonts/X11/misc/wenquanyi_9pt.pcf'
SIZE = 12
BASELINE = 10  # CJK glyphs: 10 rows above the baseline, 1 below
ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..'))
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'data', 'font.bin')
SKIP_EXT = ('.png', '.mid', '.midi', '.wav', '.amr', '.mp3', '.ott')


def java_literals(text):
	"""Characters of the string and char literals of a Java source."""
	text = re.sub(r'/\*.*?\*/', '', text, flags=re.S)
	out = []
	for m in re.finditer(r'//[^\n]*|"((?:\\.|[^"\\\n])*)"|\'((?:\\.|[^\'\\\n])+)\'', text):
		body = m.group(1) if m.group(1) is not None else m.group(2)
		if body is None:
			continue
		body = re.sub(r'\\u+([0-9a-fA-F]{4})', lambda u: chr(int(u.group(1), 16)), body)
		body = re.sub(r'\\([0-7]{1,3}|.)', lambda e: {'n': '\n', 't': '\t', 'r': '\r', 'b': '\b', 'f': '\f'}.get(
			e.group(1), chr(int(e.group(1), 8)) if e.group(1).isdigit() else e.group(1)), body)
		out.append(body)
	return ''.join(out)


def utf_strings(data):
	"""Every writeUTF string (u16 length + UTF-8) holding a non-ASCII character."""
	out = []
	i = 0
	while i + 2 < len(data):
		n = (data[i] << 8) | data[i + 1]
		raw = data[i + 2:i + 2 + n]
		if n and len(raw) == n and max(raw) >= 0x80:
			try:
				s = raw.decode('utf-8')
			except UnicodeDecodeError:
				s = None
			if s is not None and all(c >= ' ' or c in '\n\t\f' for c in s):
				out.append(s)
				i += 2 + n
				continue
		i += 1
	return out


def shown_chars():
	chars = set(chr(c) for c in range(0x21, 0x7f))
	chars.add('\u3000')
	for base, _, files in os.walk(os.path.join(ROOT, 'src', 'main', 'java')):
		for f in files:
			if f.endswith('.java'):
				with open(os.path.join(base, f), encoding='utf-8') as fh:
					chars.update(java_literals(fh.read()))
	for base, _, files in os.walk(os.path.join(ROOT, 'src', 'main', 'resources')):
		for f in files:
			p = os.path.join(base, f)
			if p != OUT and not f.lower().endswith(SKIP_EXT):
				with open(p, 'rb') as fh:
					chars.update(''.join(utf_strings(fh.read())))
	return sorted(c for c in chars if c > ' ')


def read_pcf(path):
	"""Returns {codepoint: (lsb, ascent, width, height, rows)}."""
	d = open(path, 'rb').read()
	tables = {}
	for i in range(struct.unpack_from('<i', d, 4)[0]):
		t, fmt, size, off = struct.unpack_from('<4i', d, 8 + 16 * i)
		tables[t] = off

	def head(t):
		off = tables[t]
		fmt = struct.unpack_from('<i', d, off)[0]
		return off + 4, fmt, '>' if fmt & 4 else '<'

	off, fmt, e = head(4)
	metrics = []
	if fmt & 0x100:
		count = struct.unpack_from(e + 'h', d, off)[0]
		for k in range(count):
			m = d[off + 2 + 5 * k:off + 7 + 5 * k]
			metrics.append(tuple(b - 0x80 for b in m))
	else:
		count = struct.unpack_from(e + 'i', d, off)[0]
		for k in range(count):
			metrics.append(struct.unpack_from(e + '5h', d, off + 4 + 12 * k))
	off, fmt, e = head(8)
	count = struct.unpack_from(e + 'i', d, off)[0]
	offsets = struct.unpack_from(e + '%di' % count, d, off + 4)
	data = off + 4 + 4 * count + 16
	pad = 1 << (fmt & 3)
	if not fmt & 8:
		sys.exit('LSB-first bitmaps are not handled')
	off, fmt, e = head(32)
	min2, max2, min1, max1, _ = struct.unpack_from(e + '5h', d, off)
	cols = max2 - min2 + 1
	glyphs = {}
	for b1 in range(min1, max1 + 1):
		for b2 in range(min2, max2 + 1):
			k = struct.unpack_from(e + 'H', d, off + 10 + 2 * ((b1 - min1) * cols + b2 - min2))[0]
			if k == 0xFFFF:
				continue
			lsb, rsb, width, asc, desc = metrics[k]
			w = rsb - lsb
			stride = (w + 8 * pad - 1) // (8 * pad) * pad
			rows = []
			for y in range(asc + desc):
				p = data + offsets[k] + y * stride
				rows.append(int.from_bytes(d[p:p + stride], 'big') >> (stride * 8 - w) if w else 0)
			glyphs[(b1 << 8) | b2] = (lsb, asc, w, asc + desc, rows)
	return glyphs


def cell(glyph):
	"""The glyph on the cell's baseline (ASCII advances half a cell, its ink may reach past)."""
	lsb, asc, w, h, rows = glyph
	bits = [[0] * SIZE for _ in range(SIZE)]
	for y in range(h):
		cy = BASELINE - asc + y
		for x in range(w):
			if rows[y] >> (w - 1 - x) & 1 and 0 <= cy < SIZE and 0 <= lsb + x < SIZE:
				bits[cy][lsb + x] = 1
	return bits


def main():
	make_text.main()
	glyphs = read_pcf(PCF)
	chars = shown_chars()
	missing = [c for c in chars if ord(c) not in glyphs and c != '\u3000']
	if missing:
		sys.exit('no glyph for: ' + ' '.join('U+%04X' % ord(c) for c in missing))
	out = bytearray(struct.pack('>i', SIZE))
	name = ''.join(chars).encode('utf-8')
	out += struct.pack('>H', len(name)) + name
	blank = (0, 0, 0, 0, [])
	for c in chars:
		bits = cell(glyphs.get(ord(c), blank))
		flat = [b for row in bits for b in row]
		out += bytes(int(''.join(map(str, flat[i:i + 8])), 2) for i in range(0, len(flat), 8))
	with open(OUT, 'wb') as fh:
		fh.write(out)
	print('%s: %d glyphs, %d bytes' % (os.path.relpath(OUT, ROOT), len(chars), len(out)))


if __name__ == '__main__':
	main()
