#!/usr/bin/env python3
"""Writes every game resource under src/main/resources except data/font.bin, data/text* and data/gd_*.

    python3 tools/res/gen.py    regenerate everything (the owned folders are emptied first); then run
                                tools/font/make_font.py, whose font takes the characters of the dialogs

Layouts follow the loaders: SpriteData.load (/anim), TileMap.loadMap (/scene), ResourceLoader.loadShortArray
(/s_date, /m_s_date), loadIntMatrix (/story_data), loadStringArray (/dalog_data), loadIntArray (TaskData),
loadIntTable (TaskNewLife), loadShortTable (TaskAwardRes, TaskFindRes, KillEnemy). All big-endian.
Art is flat placeholder art drawn here; texts in images use WenQuanYi (xfonts-wqy) through tools/font/make_font.py.
"""
import os, shutil, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
sys.path.insert(0, os.path.join(HERE, '..', 'font'))
import make_font, make_text  # noqa: E402  (the text helper's WQY reader and texts.txt parser)
TEXTS = make_text.parse(os.path.join(HERE, '..', 'font', 'texts.txt'))[0]
WQY = make_font.read_pcf(make_font.PCF)  # needs the Debian package xfonts-wqy
OWNED_DIRS = ['anim', 'actor', 'UI', 'map', 'scene', 's_date', 'm_s_date', 'story_data', 'dalog_data', 'sound']


def write(path, data):
	full = os.path.join(OUT, path.lstrip('/'))
	os.makedirs(os.path.dirname(full), exist_ok=True)
	with open(full, 'wb') as f:
		f.write(data)


def shorts(v):
	return struct.pack('>%dh' % len(v), *v)


def ints(v):
	return struct.pack('>%di' % len(v), *v)


# ---------------------------------------------------------------- images

def rgb(h, a=255):
	return (int(h[0:2], 16), int(h[2:4], 16), int(h[4:6], 16), a)


TITLE = '少林慧武'  # MIDlet-Name in pom.xml
CLEAR = (0, 0, 0, 0)
BLACK, WHITE, GOLD = rgb('101010'), rgb('f0f0f0'), rgb('f0c040')
PALETTE = [rgb(c) for c in ('e04040', 'e08030', 'e0d040', '60c040', '40c0a0', '40a0e0', '4060e0', '8050d0',
                            'd050b0', 'a07050', 'c0c0c0', 'ffffff', '80e080', 'e08080', '80a0ff', 'ffd080')]

# 3x5 digits (rows top to bottom) for number strips too small for the 12 px font
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


class Img:
	def __init__(self, w, h, col=CLEAR):
		self.w, self.h = w, h
		self.rows = [bytearray(bytes(col) * w) for _ in range(h)]

	def rect(self, x, y, w, h, col):
		x0, x1, y0, y1 = max(0, x), min(self.w, x + w), max(0, y), min(self.h, y + h)
		if x1 > x0:
			for yy in range(y0, y1):
				self.rows[yy][x0 * 4:x1 * 4] = bytes(col) * (x1 - x0)
		return self

	def box(self, x, y, w, h, fill, edge, t=1):
		self.rect(x, y, w, h, edge)
		return self.rect(x + t, y + t, w - 2 * t, h - 2 * t, fill)

	def digit(self, x, y, d, scale, col):
		for i, bit in enumerate(DIGITS[d]):
			if bit == '1':
				self.rect(x + (i % 3) * scale, y + (i // 3) * scale, scale, scale, col)
		return self

	def write(self, x, y, s, col, scale=1, shadow=None, centre_w=None):
		"""Text in WenQuanYi 12 px (cell top at y, baseline at y + 10 * scale); centred in centre_w if given."""
		if centre_w is not None:
			x += (centre_w - sum(6 if ord(c) < 128 else 12 for c in s) * scale) // 2
		if shadow:
			self.write(x + 1, y + 1, s, shadow, scale)
		for ch in s:
			lsb, asc, w, h, rows = WQY[ord(ch)]
			for r in range(h):
				for c in range(w):
					if rows[r] >> (w - 1 - c) & 1:
						self.rect(x + (lsb + c) * scale, y + (10 - asc + r) * scale, scale, scale, col)
			x += (6 if ord(ch) < 128 else 12) * scale
		return self

	def digits(self, cw, ch, col, scale, shadow=None):
		# ten cells cw x ch holding 0..9, glyphs centred
		for d in range(10):
			gx, gy = d * cw + (cw - 3 * scale) // 2, (ch - 5 * scale) // 2
			if shadow:
				self.digit(gx + 1, gy + 1, d, scale, shadow)
			self.digit(gx, gy, d, scale, col)
		return self

	def png(self):
		def chunk(t, d):
			return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
		raw = b''.join(b'\0' + bytes(r) for r in self.rows)
		return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
		        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def gradient(w, h, top, bottom):
	im = Img(w, h)
	for y in range(h):
		c = tuple(top[i] + (bottom[i] - top[i]) * y // max(1, h - 1) for i in range(4))
		im.rect(0, y, w, 1, c)
	return im


def mountains(im, base, col, peaks):
	for px, ph, pw in peaks:
		for y in range(ph):
			half = pw * (y + 1) // (2 * ph)
			im.rect(px - half, base - ph + y, 2 * half, 1, col)
	return im


# ---------------------------------------------------------------- sprites (/anim/<id>.anim)

class Sprite:
	"""images: image ids; modules: (x, y, w, h, imageId); frames: (parts [(module, transform, dx, dy)], box8);
	anims: (entries [(frame, duration, nibbles)], (velX, velY, accX, accY), flags)."""

	def __init__(self, images):
		self.images, self.modules, self.frames, self.anims, self.mod_index = list(images), [], [], [], {}

	def module(self, x, y, w, h, img):
		key = (x, y, w, h, img)
		if key not in self.mod_index:
			self.mod_index[key] = len(self.modules)
			self.modules.append(key)
		return self.mod_index[key]

	def frame(self, parts, body=(0, 0, 0, 0), attack=(0, 0, 0, 0)):
		self.frames.append((parts, tuple(body) + tuple(attack)))
		return len(self.frames) - 1

	def anim(self, entries, motion=(0, 0, 0, 0), flags=0):
		self.anims.append((entries, motion, flags))

	def data(self):
		b = shorts([len(self.images)] + self.images) + shorts([len(self.modules)])
		b += b''.join(shorts(m) for m in self.modules) + shorts([len(self.frames)])
		for parts, box in self.frames:
			b += shorts([len(parts)]) + b''.join(shorts(p) for p in parts) + shorts(box)
		b += shorts([len(self.anims)])
		for entries, motion, flags in self.anims:
			assert entries and len(entries) < 128
			b += shorts([len(entries)]) + b''.join(shorts(e) for e in entries) + shorts(motion) + shorts([flags])
		return b


# Anim flag bits, as the SpriteData predicates read them: 1 canClash, 2 forcesLightHit, 4 isInvulnerable,
# 8 pushes the player (isWater), 16 isSuperArmor, 32 needsGround.
INVULNERABLE, NEEDS_GROUND = 4, 32
GRAVITY = 1  # px per tick per tick
ANIM_COUNT = 57  # Actor/Player call setAnim with ids up to 56


def character_sheet(img_id, bw, bh, cloth, skin=rgb('f0c090'), hair=rgb('302020')):
	"""Image: stand, walk, hurt, jump bodies (bw x bh), a vertical blade, a horizontal blade, a lying body."""
	sl, lh = bw * 4 // 3, bw * 2 // 3
	im = Img(4 * bw + 8, bh + 8 + lh)
	dark = tuple(c * 2 // 3 for c in cloth[:3]) + (255,)
	hurt = rgb('e06060')

	def body(x, pose):
		hs = bw * 5 // 8
		hx = x + (bw - hs) // 2
		im.box(hx, 1, hs, hs, skin, BLACK)
		im.rect(hx, 1, hs, 3, hair)
		im.rect(hx + hs - 5, hs // 2, 2, 2 if pose != 'hurt' else 1, BLACK)
		top, tl = hs + 1, bh * 45 // 100
		im.box(x + 2, top, bw - 4, tl, hurt if pose == 'hurt' else cloth, BLACK)
		im.rect(x + 2, top + tl - 4, bw - 4, 2, GOLD)
		lt, ll = top + tl, bh - top - tl
		if pose == 'jump':
			ll = ll * 2 // 3
		spread = 3 if pose == 'walk' else 0
		im.box(x + 3 - spread, lt, bw // 2 - 4, ll, dark, BLACK)
		im.box(x + bw // 2 + 1 + spread, lt, bw // 2 - 4, ll, dark, BLACK)
	for i, pose in enumerate(('stand', 'walk', 'hurt', 'jump')):
		body(i * bw, pose)
	im.box(4 * bw, 0, 6, bh * 2 // 3, WHITE, rgb('8090a0'))
	im.box(0, bh, sl, 6, WHITE, rgb('8090a0'))
	im.box(0, bh + 8, bh, lh, dark, BLACK).box(0, bh + 8, lh, lh, skin, BLACK)
	write('/actor/%d.png' % img_id, im.png())

	s = Sprite([img_id])
	m = [s.module(i * bw, 0, bw, bh, img_id) for i in range(4)]
	vblade, hblade, lying = s.module(4 * bw, 0, 6, bh * 2 // 3, img_id), s.module(0, bh, sl, 6, img_id), \
		s.module(0, bh + 8, bh, lh, img_id)
	at = (-bw // 2, -bh)
	body_box = (-bw // 2 + 2, -bh + 2, bw // 2 - 2, 0)
	F = {}
	F['stand'] = s.frame([(m[0], 0) + at], body_box)
	F['walk'] = s.frame([(m[1], 0) + at], body_box)
	F['slash'] = s.frame([(m[0], 0) + at, (hblade, 0, bw // 2 - 2, -bh * 6 // 10)], body_box,
	                     (0, -bh * 9 // 10, bw // 2 + sl, -bh // 10))
	F['rise'] = s.frame([(m[0], 0) + at, (vblade, 0, bw // 2 - 1, -bh - 8)], body_box,
	                    (0, -bh - 12, bw // 2 + 10, 0))
	F['hurt'] = s.frame([(m[2], 0) + at], body_box)
	F['down'] = s.frame([(lying, 0, -bh // 2, -lh)], (-bh // 2 + 2, -lh, bh // 2 - 2, 0))
	F['jump'] = s.frame([(m[3], 0) + at], body_box)
	F['thrown'] = s.frame([(hblade, 0, -sl // 2, -bh // 2)], (0, 0, 0, 0), (-sl // 2, -bh // 2 - 4, sl // 2, -bh // 2 + 10))
	F['air'] = s.frame([(m[3], 0) + at, (hblade, 0, bw // 2 - 2, -bh // 2)], body_box,
	                   (-4, -bh * 3 // 4, bw // 2 + sl, 0))
	return s, F


def fighter_anims(s, F, kind):
	"""57 animations (kind 'player', 'enemy' or 'boss'): the ids Player or Actor.runState/handleCombat select.
	Attack boxes sit on a frame after a 1-tick wind-up: hits are taken when the entry's frameTime is 0, which
	advanceFrame guarantees for every entry but the first."""
	g, foe = (0, 0, 0, GRAVITY), kind != 'player'
	st, wk, sl, ri, hu, dn, jp, ai, th = (F[k] for k in ('stand', 'walk', 'slash', 'rise', 'hurt', 'down', 'jump', 'air',
	                                                    'thrown'))
	slash, rise = [(st, 1), (sl, 2), (sl, 2), (st, 2)], [(st, 1), (ri, 2), (ri, 2), (st, 2)]
	dying = ([(dn, 8), (dn, 8)], (0, 0, 0, 0), INVULNERABLE)
	table = {
		0: ([(st, 10)], (0, 0, 0, 0), NEEDS_GROUND),
		1: ([(wk, 3), (st, 3)], (2 if foe else 4, 0, 0, 0), NEEDS_GROUND),
		2: ([(wk, 6), (st, 6)], (2, 0, 0, 0)),
		3: ([(hu, 6)],), 4: ([(hu, 4)], (-3, -4, 0, GRAVITY)), 5: ([(hu, 4)],), 6: ([(jp, 4)], g), 7: ([(hu, 4)],),
		8: ([(hu, 4)], (-4, -6, 0, GRAVITY)), 9: ([(dn, 4)], (0, -3, 0, GRAVITY)), 10: ([(dn, 12)],),
		11: ([(dn, 6)],), 12: ([(dn, 6)],), 13: ([(hu, 4)], (-6, 0, 0, 0)),
		14: ([(jp, 8)], (-2, -6, 0, GRAVITY) if foe else (0, -11, 0, GRAVITY)), 15: ([(jp, 4)], g),
		16: ([(st, 8)],), 17: ([(wk, 4)] + slash, (2, 0, 0, 0)) if foe else (slash,),
		18: ([(st, 10)],) if foe else ([(wk, 8), (st, 8)],), 19: ([(dn, 30)], (0, 0, 0, 0), INVULNERABLE),
		20: ([(jp, 1), (ai, 3), (ai, 3)], g), 21: ([(jp, 4)], g), 22: ([(jp, 4)], g), 23: ([(jp, 6)],),
		24: (rise,), 25: (rise,), 26: ([(st, 3)],), 27: ([(jp, 6)],), 28: ([(st, 2)],),
		29: dying if foe else (slash,), 30: dying if foe else (rise,), 31: dying if foe else (slash,),
		32: (rise,), 33: ([(th, 1)] * 40, (6, 0, 0, 0)) if kind == 'boss' else (rise,), 34: ([(sl, 10)],),
		35: ([(st, 6)],), 36: ([(jp, 1), (ai, 3), (ai, 3)], (0, -8, 0, GRAVITY)),
		37: ([(jp, 1), (ai, 6)], (0, 4, 0, GRAVITY)), 38: ([(jp, 1), (ai, 3)], g), 39: (rise,)}
	for a in range(ANIM_COUNT):
		t = table.get(a) or (slash if a % 2 == 0 else rise,)
		s.anim([(f, d, 0) for f, d in t[0]], t[1] if len(t) > 1 else (0, 0, 0, 0), t[2] if len(t) > 2 else 0)
	return s


def still_sprite(img_id, w, h, draw, anims=4, frames=1, cycle=False):
	"""A standing object (NPC, door, crystal): `frames` w x h cells side by side, anchored at the feet.
	Anim a shows frame a % frames, or (cycle) every frame in turn."""
	im = Img(w * frames, h)
	for f in range(frames):
		draw(im, f * w, f)
	write('/actor/%d.png' % img_id, im.png())
	s = Sprite([img_id])
	fr = [s.frame([(s.module(f * w, 0, w, h, img_id), 0, -w // 2, -h)], (-w // 2 + 2, -h + 2, w // 2 - 2, 0))
	      for f in range(frames)]
	for a in range(anims):
		s.anim([(x, 8, 0) for x in fr] if cycle else [(fr[a % frames], 10, 0)])
	return s


def icon_sprite(img_id, cells, size, anims, per_anim, duration=8, box=True, dy=None):
	"""Frames = cells of a strip image (body box = the cell if box); anim a shows the cells per_anim(a)."""
	w, h = size
	s = Sprite([img_id])
	oy = -h if dy is None else dy
	fr = [s.frame([(s.module(c * w, 0, w, h, img_id), 0, -w // 2, oy)], (-w // 2, oy, w // 2, oy + h) if box else
	              (0, 0, 0, 0)) for c in range(cells)]
	for a in range(anims):
		s.anim([(fr[c], duration, 0) for c in per_anim(a)])
	return s


def ui_atlas_sprite():
	"""Sprite 12: UI frames (centre-relative) built from image 33 = light area, dark area, 16 icons bright + dim."""
	img = 33
	im = Img(256, 384).rect(0, 0, 240, 160, rgb('c8a050')).rect(0, 160, 240, 160, rgb('1c2a4a'))
	for k, c in enumerate(PALETTE):
		im.box(k * 16, 320, 16, 16, c, BLACK).box(k * 16 + 4, 324, 8, 8, WHITE, c)
		im.box(k * 16, 336, 16, 16, tuple(v // 2 for v in c[:3]) + (255,), BLACK)
	for k, name in enumerate(('消耗', '装备', '材料', '任务')):  # bag categories (GameData item categories 0-3)
		im.box(k * 40, 352, 40, 16, rgb('a03030'), GOLD).write(k * 40, 354, name, GOLD, centre_w=40)
		im.box(k * 40, 368, 40, 16, rgb('303848'), rgb('8090a0')).write(k * 40, 370, name, rgb('a0a0a0'), centre_w=40)
	write('/actor/%d.png' % img, im.png())
	s = Sprite([img, 36, 37, 65])  # 36, 37, 65 are drawn straight from actorImages: keep them loaded with sprite 12

	def panel(x, y, w, h):  # screen rectangle -> parts (light border, dark inside), centre-relative
		parts = []
		for py in range(0, h, 160):
			ph = min(160, h - py)
			parts.append((s.module(0, 0, w, ph, img), 0, x - 120, y + py - 160))
		for py in range(0, h - 4, 160):
			ph = min(160, h - 4 - py)
			parts.append((s.module(0, 160, w - 4, ph, img), 0, x + 2 - 120, y + 2 + py - 160))
		return parts

	def icon(k, x, y, dim=False):
		return [(s.module((k % 16) * 16, 336 if dim else 320, 16, 16, img), 0, x - 120, y - 160)]
	frames = {100: panel(0, 0, 240, 320), 1: panel(44, 84, 152, 170), 127: panel(20, 20, 200, 48),
	          128: panel(20, 88, 200, 48), 129: panel(20, 88, 200, 48) + icon(2, 196, 104)}
	for f in (9, 60, 66, 74):
		frames[f] = panel(20, 8, 200, 28)
	for f in (2, 67, 75):
		frames[f] = panel(16, 44, 208, 236)
	for f in (68, 76):
		frames[f] = panel(0, 290, 240, 30)
	frames[22] = frames[37] = panel(20, 8, 200, 28) + panel(16, 44, 208, 236)
	for k in range(4):  # bag category tabs 39-42 over the item grid (48, 111), selected 43 + 5 * blink + category
		label = lambda row, dy=0: [(s.module(k * 40, row, 40, 16, img), 0, 38 + k * 42 - 120, 90 + dy - 160)]
		frames[39 + k], frames[43 + k], frames[48 + k] = label(368), label(352), label(352, -2)
	for t in range(6):  # second-menu tabs 102 + tab, marker 108 + 3 * tab + blink (Screen writes tab t at x 26 + 32t)
		frames[102 + t] = panel(0, 26, 240, 32) + panel(22 + t * 32, 30, 32, 24)
		for b in range(3):
			frames[108 + 3 * t + b] = icon(2, 30 + t * 32, 8 + 2 * b, b == 2)
	for f in range(130):
		s.frame(frames.get(f, []))
	s.anim([(0, 10, 0)])
	return s


def title_sprite():
	"""Sprite 53: 0-7 save-screen sparkle, 8/9 blinking arrows at the title menu, 10-13 title intro (anim 1),
	14/15 idle (anim 0)."""
	bg, banner = 38, 39
	im = gradient(240, 320, rgb('203060'), rgb('d08040'))
	mountains(im, 260, rgb('403050'), [(40, 90, 160), (150, 130, 200), (230, 70, 120)])
	im.rect(0, 260, 240, 60, rgb('304020'))
	write('/actor/%d.png' % bg, im.png())
	b = Img(200, 64).box(0, 0, 200, 64, rgb('802020'), GOLD, 3).box(8, 8, 184, 48, rgb('a03030'), GOLD, 1)
	b.write(0, 8, TITLE, GOLD, 2, BLACK, 200)
	write('/actor/%d.png' % banner, b.png())
	s = Sprite([bg, banner, 33, 35])
	full = (s.module(0, 0, 240, 320, bg), 0, -120, -160)
	ban = s.module(0, 0, 200, 64, banner)
	for k in range(8):
		s.frame([(s.module(k % 16 * 16, 320, 16, 16, 33), 0, -100 + k * 26, -130 + (k * 37) % 80)])
	for b in range(2):  # arrows beside the selected title-menu label (drawn at (66, 272), 107 wide)
		s.frame([(s.module((4 + b) * 16, 0, 16, 16, 35), 0, -72, 113), (s.module((6 + b) * 16, 0, 16, 16, 35), 0, 56, 113)])
	for k in range(4):
		s.frame([full, (ban, 0, -100, -150 + (3 - k) * 20)])
	s.frame([full, (ban, 0, -100, -150)])
	s.frame([full, (ban, 0, -100, -150), (s.module(11 * 16, 320, 16, 16, 33), 0, 70, -140)])
	s.anim([(14, 8, 0), (15, 8, 0)])
	s.anim([(10 + k, 3, 0) for k in range(4)])
	return s


def film_sprite(img, pic, frames, pans):
	"""Films 2 and 3: GameScreen shows them through the window (32, 91)-(208, 160) and pans some frames by up to
	96 px, so a frame is a 176x165 picture (+ a prop of its own); pans = {frame: +1 shown from its bottom and
	moved down, -1 shown from its top and moved up}; other frames show the middle."""
	im = gradient(176, 165, rgb(pic[0]), rgb(pic[1]))
	mountains(im, 140, rgb(pic[2]), [(40, 60, 120), (130, 80, 150)])
	im.rect(0, 140, 176, 25, rgb(pic[2]))
	write('/actor/%d.png' % img, im.png())
	s = Sprite([img, 41])
	pict = s.module(0, 0, 176, 165, img)
	for k in range(frames):
		top, row = {1: (-165, 98), -1: (-69, 2)}.get(pans.get(k), (-117, 50))  # row: the prop's place in the window
		s.frame([(pict, 0, -88, top), (s.module((k % 4) * 64, 0, 64, 64, 41), 0, -80 + (k * 37) % 96, top + row)])
	s.anim([(0, 10, 0)])
	return s


def film_props():
	props = Img(256, 64)
	props.box(0, 0, 64, 64, rgb('f0f0c0'), rgb('c0c080'), 4)  # moon
	props.rect(64 + 26, 8, 12, 12, BLACK).rect(64 + 22, 20, 20, 30, BLACK).rect(64 + 22, 50, 8, 14, BLACK) \
		.rect(64 + 34, 50, 8, 14, BLACK)  # figure
	props.rect(128 + 30, 0, 4, 64, WHITE).rect(128 + 22, 44, 20, 4, GOLD)  # sword
	props.box(192 + 8, 16, 48, 40, rgb('803020'), BLACK, 2).rect(192 + 4, 8, 56, 10, rgb('402010'))  # house
	write('/actor/41.png', props.png())


def sprites():
	out = {}
	# player bodies (Player handles sprite ids 0, 2, 51, 52)
	ps, pf = character_sheet(0, 24, 48, rgb('3060c0'))
	player = fighter_anims(ps, pf, 'player')
	for i in (0, 2, 51, 52):
		out[i] = player
	es, ef = character_sheet(1, 24, 48, rgb('a03030'), hair=rgb('101010'))
	out[3] = fighter_anims(es, ef, 'enemy')
	bs, bf = character_sheet(4, 36, 64, rgb('603080'), hair=rgb('101010'))
	out[4] = fighter_anims(bs, bf, 'boss')

	def npc(cloth, beard=False):
		def draw(im, x, f):
			im.box(x + 5, 1, 14, 14, rgb('f0c090'), BLACK).rect(x + 14, 6, 2, 2, BLACK)
			if beard:
				im.rect(x + 7, 11, 10, 6, WHITE)
			im.box(x + 2, 16, 20, 32, cloth, BLACK).rect(x + 2, 30, 20, 2, GOLD)
		return draw
	out[6] = still_sprite(6, 24, 48, npc(rgb('808080'), True))
	out[8] = still_sprite(8, 24, 48, npc(rgb('c08020')))
	out[9] = still_sprite(10, 24, 48, npc(rgb('208060'), True))
	out[10] = still_sprite(15, 24, 48, npc(rgb('6070a0')))
	trig = Sprite([])
	trig.frame([], (-8, -48, 8, 0))
	trig.anim([(0, 10, 0)])
	out[7] = trig

	def door(im, x, f):
		im.box(x, 0, 32, 64, rgb('704020'), BLACK, 2)
		im.rect(x + 4, 4, 24, 60, rgb('100808') if f == 0 else rgb('a06030'))
	gate = still_sprite(12, 32, 64, door, anims=2, frames=2)
	out[40] = gate

	def crystal(im, x, f):
		c = rgb('40e0f0') if f == 0 else rgb('a0f8ff')
		for y in range(16):
			im.rect(x + 12 - y * 3 // 4, y, y * 3 // 2, 1, c)
			im.rect(x + 12 - y * 3 // 4, 31 - y, y * 3 // 2, 1, c)
	out[42] = still_sprite(13, 24, 32, crystal, anims=2, frames=2, cycle=True)

	# small things: items (image 42), effects (43), coins (44), help icons (35)
	items = Img(256, 16)  # GameData.getItemFrame: 0 HP medicine, 1 MP medicine, 2 material/quest, 3 equipment/book
	for k, c in enumerate(PALETTE):
		items.box(k * 16 + 2, 2 + (k % 3), 12, 12 - (k % 3), c, BLACK).rect(k * 16 + 5, 5, 3, 3, WHITE)
	items.rect(0, 0, 64, 16, CLEAR)
	for k, c in ((0, rgb('e03030')), (1, rgb('3060e0'))):
		items.box(k * 16 + 6, 1, 4, 4, rgb('c0a080'), BLACK).box(k * 16 + 3, 5, 10, 10, c, BLACK).rect(k * 16 + 5, 7, 2, 3, WHITE)
	items.box(34, 3, 6, 12, rgb('40b040'), BLACK).box(40, 6, 6, 8, rgb('60d060'), BLACK).rect(39, 10, 2, 6, rgb('306020'))
	items.box(55, 0, 4, 12, WHITE, rgb('8090a0')).rect(51, 11, 12, 2, GOLD).rect(56, 13, 2, 3, rgb('804020'))
	write('/actor/42.png', items.png())
	out[50] = icon_sprite(42, 16, (16, 16), 32, lambda a: [a % 16])
	out[58] = icon_sprite(42, 16, (16, 16), 16, lambda a: [a], dy=-8, box=False)
	fx = Img(96, 16)
	for k in range(4):
		r = 2 + k * 2
		fx.rect(k * 16 + 8 - r, 8 - 1, 2 * r, 2, PALETTE[2 + k]).rect(k * 16 + 7, 8 - r, 2, 2 * r, PALETTE[2 + k])
	fx.box(64, 4, 32, 8, rgb('80e0ff'), WHITE)
	write('/actor/43.png', fx.png())
	out[11] = icon_sprite(43, 4, (16, 16), 10, lambda a: [a % 4, (a + 1) % 4, (a + 2) % 4], 2, False, -24)
	out[29] = icon_sprite(43, 4, (16, 16), 8, lambda a: [0, 1, 2, 3], 3, False, -24)
	out[1] = icon_sprite(43, 4, (16, 16), 8, lambda a: [a % 4], 20, False, -16)
	out[54] = icon_sprite(43, 4, (16, 16), 4, lambda a: [a, (a + 2) % 4], 4, False, 0)
	aura = Sprite([43])  # 62: the frenzy aura that follows the player (shown while GameData.frenzy)
	for k in range(2):
		aura.frame([(aura.module(16 * (k + 2), 0, 16, 16, 43), 0, -18 + 20 * k, -44 + 16 * k),
		            (aura.module(16 * (3 - k), 0, 16, 16, 43), 0, 2 - 20 * k, -28 + 16 * k)])
	aura.anim([(0, 3, 0), (1, 3, 0)])
	out[62] = aura
	shot = Sprite([43])
	sf = shot.frame([(shot.module(64, 4, 32, 8, 43), 0, -16, -30)], (0, 0, 0, 0), (-16, -34, 16, -22))
	for a in range(3):
		shot.anim([(sf, 1, 0)] * 12, (8 + 2 * a, 0, 0, 0))  # frameTime is 0 on every tick: it can hit any time
	out[14] = shot
	coins = Img(48, 12)
	for k in range(4):
		coins.box(k * 12 + 1, 1, 10, 10, [GOLD, rgb('e0e0e0'), rgb('f08040'), rgb('60f0f0')][k], BLACK)
	write('/actor/44.png', coins.png())
	out[32] = icon_sprite(44, 4, (12, 12), 4, lambda a: [a])
	help_im = Img(256, 16)  # hint kinds 1-8 (WorldView frames (k-1)*2, +1); kind 5 = 'press OK' over NPCs and gates
	for k, ch in enumerate(['!', '?', '<', '>', 'OK', '↑', '↓', '…']):
		for b in range(2):
			help_im.box((2 * k + b) * 16, 0, 16, 16, PALETTE[2] if b == 0 else PALETTE[1], BLACK)
			help_im.write((2 * k + b) * 16, 1, ch, BLACK, centre_w=16)
	write('/actor/35.png', help_im.png())
	out[17] = icon_sprite(35, 16, (16, 16), 8, lambda a: [2 * a, 2 * a + 1], 6, False, -8)

	# combo counter (13, WorldView): digit d at frames d*8 + t (ones digit at x, tens 38 px left), label 80 + t
	# right of the ones digit, critical label 88 + t above it
	dig = Img(32 * 10 + 128, 40)
	for d in range(10):
		dig.digit(d * 32 + 8, 5, d, 6, BLACK).digit(d * 32 + 6, 3, d, 6, rgb('ffb020'))
	dig.write(320, 8, '连击', rgb('ffffff'), 2, BLACK, 64)
	dig.write(384, 8, '暴击', rgb('ff6060'), 2, BLACK, 64)
	write('/actor/34.png', dig.png())
	combo = Sprite([34])
	pop = [6, 4, 2, 0, 0, 0, 0, 0]
	for d in range(10):
		for t in range(8):
			combo.frame([(combo.module(d * 32, 0, 32, 40, 34), 0, -16, -20 - pop[t])])
	for lab in range(2):
		for t in range(8):
			combo.frame([(combo.module(320 + lab * 64, 0, 64, 40, 34), 0, 18, -20 - pop[t] - 40 * lab)])
	combo.anim([(0, 10, 0)])
	out[13] = combo
	out[12] = ui_atlas_sprite()
	out[53] = title_sprite()
	film_props()
	out[55] = film_sprite(40, ('102040', '405080', '202030'), 15, {4: 1, 7: -1})
	out[59] = film_sprite(45, ('402020', 'c06040', '301010'), 1, {0: 1})

	# every other id: a plain 16x16 block with the full set of animations (safe for any setState)
	write('/actor/32.png', Img(16, 16).box(0, 0, 16, 16, rgb('b0b0b0'), BLACK).write(0, 2, '?', BLACK, centre_w=16).png())
	generic = Sprite([32])
	gf = generic.frame([(generic.module(0, 0, 16, 16, 32), 0, -8, -16)], (-8, -16, 8, 0))
	for a in range(ANIM_COUNT):
		generic.anim([(gf, 8, 0)])
	for i in range(63):
		write('/anim/%d.anim' % i, (out.get(i) or generic).data())
	return out


# ---------------------------------------------------------------- other images

def ui_images():
	def strip(name, cw, ch, col, scale, bg=CLEAR):
		write('/UI/%s.png' % name, Img(cw * 10, ch, bg).digits(cw, ch, col, scale, BLACK).png())
	strip('moneynum', 7, 7, GOLD, 1)
	strip('hitnum1', 12, 11, rgb('ffffff'), 2)
	strip('hitnum2', 12, 11, rgb('ff4040'), 2)
	strip('hitnum3', 14, 16, rgb('ffc020'), 3)
	strip('hitnum4', 13, 15, rgb('60ff60'), 2)
	strip('hitnum5', 13, 15, rgb('60c0ff'), 2)
	strip('num1', 8, 10, WHITE, 2)
	# anchored HCENTER|BOTTOM at (120, 285): an open frame round the bar (29, 271) 182x4 drawn before it; rows 15+
	# stay clear for the label under it
	load = Img(190, 20).rect(2, 3, 186, 11, GOLD).rect(4, 5, 182, 7, CLEAR)
	write('/UI/loading.png', load.png())
	sp = Img(181, 162)  # title menu labels: selected item 107x18 at (0, i*18), neighbours 74x15 at (107, i*15)
	for i, label in enumerate(TEXTS['main'][:9]):
		sp.box(0, i * 18, 107, 18, rgb('802020'), GOLD).write(0, i * 18 + 3, label, GOLD, shadow=BLACK, centre_w=107)
		sp.box(107, i * 15, 74, 15, rgb('402010'), rgb('a08040')).write(107, i * 15 + 1, label, rgb('d0b080'), centre_w=74)
	write('/UI/splash.png', sp.png())
	up = gradient(240, 160, rgb('204080'), rgb('102040')).box(20, 20, 200, 120, rgb('305090'), GOLD, 2)
	write('/UI/upgame.png', up.write(0, 56, '更多精彩游戏', GOLD, 2, BLACK, 240).png())
	npc = Img(324, 21)
	# EffectLayer icon k over an NPC: 0 task offered, 1 task running, 2 task done, 3-10 services, 11 save point
	for k, ch in enumerate('！…？装药武谈材书魔任存'):
		npc.box(k * 27 + 1, 0, 25, 21, PALETTE[k], BLACK).write(k * 27 + 1, 4, ch, BLACK, centre_w=25)
	write('/UI/NpcIcon.png', npc.png())
	write('/UI/bossBlood.png', Img(190, 30).box(0, 0, 190, 30, rgb('301010'), GOLD, 2).rect(20, 15, 150, 5, BLACK)
	      .write(4, 1, '首领', GOLD).png())
	write('/UI/dalog.png', Img(240, 80).box(0, 0, 240, 80, rgb('102040', 230), GOLD, 2).png())
	write('/UI/namebk.png', Img(80, 20).box(0, 0, 80, 20, rgb('802020'), GOLD).png())
	write('/UI/label.png', Img(80, 20).box(0, 0, 80, 20, rgb('405080'), WHITE).png())
	write('/UI/film.png', Img(240, 32, BLACK).rect(0, 30, 240, 2, GOLD).png())
	write('/UI/ppIcon.png', Img(16, 16).box(2, 2, 12, 12, rgb('4080ff'), WHITE).png())
	for name, base in (('skillsicon', 0), ('magicicon', 6)):
		im = Img(192, 16)
		for k in range(12):
			im.box(k * 16, 0, 16, 16, PALETTE[(base + k) % 16], BLACK).write(k * 16, 2, '+', WHITE, centre_w=16)
		write('/UI/%s.png' % name, im.png())
	write('/UI/listIcon.png', Img(16, 8).rect(1, 2, 5, 4, WHITE).rect(9, 1, 6, 6, GOLD).png())
	write('/UI/point.png', Img(8, 8).box(1, 1, 6, 6, GOLD, BLACK).png())
	sk = Img(80, 20)
	for k in range(4):
		sk.box(k * 20, 0, 20, 20, rgb('303030'), rgb('c0c0c0')).write(k * 20, 4, str(k + 1), WHITE, centre_w=20)
	write('/UI/speedkey.png', sk.png())
	write('/UI/line1.png', Img(240, 2, GOLD).png())
	write('/UI/line2.png', Img(200, 2, rgb('c0c0c0')).png())
	for name, bg in (('logo_s', rgb('e07020')), ('logo_c', WHITE)):
		write('/%s.png' % name, Img(120, 60).box(0, 0, 120, 60, bg, BLACK, 2).write(0, 18, 'LOGO', BLACK, 2, centre_w=120).png())
	for i in (36, 37):  # nine-patch frames, 16 px corners
		im = Img(48, 48).box(0, 0, 48, 48, rgb('1c2a4a', 230), GOLD if i == 36 else WHITE, 2)
		write('/actor/%d.png' % i, im.rect(4, 4, 4, 4, GOLD).rect(40, 4, 4, 4, GOLD).rect(4, 40, 4, 4, GOLD)
		      .rect(40, 40, 4, 4, GOLD).png())
	ic = Img(128, 16)
	for k in range(8):
		ic.box(k * 16, 0, 16, 16, PALETTE[k * 2], BLACK)
	write('/actor/65.png', ic.png())


# ---------------------------------------------------------------- maps, actor tables, scripts, dialogs, tasks

TILE = 16
FLOOR_Y = 18 * TILE - 1   # feet of everything standing on the ground (rows 18-19 are ground)
AIR, SOLID, ONE_WAY = -128, 0, 1   # cell flags: bit 7 = air; 0 solid block; 1 one-way platform


def tileset(ts_id, grass, dirt, plank, stone):
	im = Img(64, 16)
	im.rect(0, 0, 16, 16, dirt).rect(0, 0, 16, 4, grass).rect(0, 4, 16, 1, BLACK)
	im.rect(16, 0, 16, 16, dirt).rect(20, 6, 2, 2, BLACK).rect(26, 11, 2, 2, BLACK)
	im.box(32, 0, 16, 6, plank, BLACK).rect(32, 6, 2, 10, plank).rect(46, 6, 2, 10, plank)
	im.box(48, 0, 16, 16, stone, BLACK)
	write('/map/%d.png' % ts_id, im.png())


def scene(map_id, ts_id, width, platforms=(), blocks=()):
	"""Writes /scene/NNN.map: 20 rows, ground on rows 18-19, one-way platforms (col0, col1, row), solid blocks."""
	rows, cells = 20, {}
	for c in range(width):
		cells[(c, 18)] = cells[(c, 19)] = SOLID
	for c0, c1, r in platforms:
		for c in range(c0, c1 + 1):
			cells[(c, r)] = ONE_WAY
	for c0, c1, r0, r1 in blocks:
		for c in range(c0, c1 + 1):
			for r in range(r0, r1 + 1):
				cells[(c, r)] = SOLID
	tiles, flags = [], []
	for r in range(rows):
		for c in range(width):
			f = cells.get((c, r), AIR)
			flags.append(f)
			if f == AIR:
				tiles.append(-1)
			elif f == ONE_WAY:
				tiles.append(2)
			else:
				tiles.append(0 if cells.get((c, r - 1), AIR) != SOLID else 1)
	data = struct.pack('>bbbbbhh', 1, ts_id, 2, TILE, TILE, width, rows) + shorts(tiles) + struct.pack('>%db' % len(flags), *flags)
	write('/scene/%03d.map' % map_id, data)


def actor(sprite, x, type_, param=0, param2=0, extra0=0, extra1=0, anim=0, flags=0x1C, depth=90, y=FLOOR_Y):
	return [sprite, anim, flags, param, param2, extra0, extra1, x, y, type_, depth]


def gate(x, entry, target_map, target_entry, arrive_side):
	"""Type-6 gate (touch): its own entry id `entry`; arrivals at this entry are placed on side
	arrive_side (2 left, 3 right) of it; touching it goes to target_map, arriving at target_entry."""
	return actor(40, x, 6, entry, target_entry, target_map, arrive_side)


def table(path, rows):
	flat = [v for r in rows for v in r]
	assert len(flat) % 11 == 0
	write(path, ints([len(flat)]) + shorts(flat))


def story(name, rows):
	"""8 ints a row: command, 5 parameters, rows in the step (1 here), status 0."""
	rows = [(list(r) + [0] * 6)[:6] + [1, 0] for r in rows]
	write('/story_data/%s.bin' % name, ints([len(rows), 8]) + ints([v for r in rows for v in r]))


# Story commands used (ScriptRunner.runScript): 1 dialog (id, return state) · 3 game menu page (subState) · 16 back to
# title · 18 set the map's story state (state, map 0 = current) · 21 camera to (x, y, 0, -1, speed) · 22 camera back
# to the player · 35 wait (ticks) · 48 purchase page (stage).
DIALOGS = {
	0: '少林寺遭奸人血洗，武僧慧武孤身下山，誓要查明真相。',  # after the attract scene (GameScreen backToTitle)
	1: '慧武，你终于醒了。寺里遭此大难，如今只剩我们几个了。',
	2: '山门外又来了一伙山贼，骚扰进香的百姓。|先去和老住持谈谈，他会告诉你该怎么做。',
	3: '小心！前方有山贼出没。|按5键或确定键攻击，按上键跳跃。',
	4: '山贼头目：哪里来的小和尚，竟敢坏我好事！',
	5: '前方是完整版的内容。开启全部关卡后，方可继续冒险。',
	6: '这里是登封县城。城里的人可以为你提供各种帮助。',
	7: '任务完成了！去看看还有谁需要你的帮助吧。',
	8: '山贼头目：好厉害的身手……我认栽了！',
	9: '师父：好！你已打通了第一条经脉，经脉之门从此为你敞开。|打通的经脉会永久增强你的功力。再看看这份指南吧。',  # story 23
	10: '师父：经脉还没有打通。|按右软键打开游戏菜单，选择“经脉”，再选一条经脉按确定键打通。',  # story 24
	# film subtitles: StringTable.getScript(id) reads /dalog_data/<id>.t
	49: '一夜之间，少林寺遭奸人血洗，僧众死伤殆尽。',
	50: '年轻的武僧慧武侥幸生还，立誓查明真相。',
	51: '山下盗贼四起，百姓苦不堪言。',
	52: '慧武辞别残破的山门，独自下山。',
	53: '一段江湖传奇，就此展开……',
	63: '历经艰险，慧武终于揭开了少林血案的真相。',
}

# item ids (tools/gamedata/make_data.py): 100 小药瓶, 101 中药瓶, 130 铁剑 (pickup popup, frame 3), 141 药草 (quest, frame 2)
SWORD, HERB, SMALL_POTION, POTION = 130, 141, 100, 101
BANDIT = 3   # kill-task kind (StringTable.npcNames[3] 山贼) carried in the enemies' param2


def world():
	tileset(0, rgb('40a040'), rgb('806040'), rgb('b08050'), rgb('808090'))
	tileset(1, rgb('60c0a0'), rgb('706060'), rgb('c0a070'), rgb('9090a0'))
	for bk, pic in ((0, ('6090e0', 'c0e0ff', '7090b0')), (1, ('4070c0', 'b0d0f0', '507050')),
	                (2, ('e09060', 'f0e0b0', 'a08070'))):
		im = gradient(240, 320, rgb(pic[0]), rgb(pic[1]))
		write('/map/bk%d.png' % bk, mountains(im, 290, rgb(pic[2]), [(50, 70, 160), (170, 110, 220)]).png())
	# The player row opens every map's table (slot 0). /s_date/<gate>.bin (story actors of a gate, loaded before the
	# map's table) is empty for every gate the maps reach: state 0 and, where a script sets it, state 1.
	for g in (2, 101, 1101, 102, 201, 221):
		table('/s_date/%d.bin' % g, [])
	player = actor(0, 48, 0, flags=0x5C, depth=100)   # flags 0x40|0x10: Player, camera target
	bandit = lambda x, level: actor(3, x, 3, param=level, param2=BANDIT, flags=0x1D)  # facing left

	# 101: start map (new game)
	scene(101, 0, 40, platforms=[(30, 34, 15)])
	table('/m_s_date/101.bin', [
		player,
		actor(6, 112, 2, param=0x40, param2=1),            # old abbot: tasks (NPC id 1)
		actor(8, 168, 2, param=0x42, param2=2),            # medicine monk: shop + tasks (NPC id 2)
		actor(9, 224, 2, param=0x4C, param2=0),            # master: teaches skill 0 + tasks (NPC id 0)
		actor(42, 280, 22),                                # save point
		# an active pickup pops aside as the map starts (Actor, sprite 50), up to 7 * 17 px, and is gone if that takes it
		# over 360 px from the player: both stay within 48 + 360 - 119
		actor(50, 285, 0, extra1=SWORD, anim=3, flags=0x0C),           # pickup (anim = item frame)
		actor(50, 250, 0, param2=2, extra1=HERB, anim=2, flags=0x0C),  # quest pickup for task 2
		actor(7, 440, 16, param=24, param2=64, extra0=501),  # trigger: story 501
		bandit(520, 1), bandit(590, 1),
		gate(624, 1, 102, 1, 2)])
	story('101', [(35, 10), (1, 1, 7), (21, 520, 200, 0, -1, 6), (35, 12), (1, 2, 7), (22,), (18, 1, 0)])
	story('501', [(1, 3, 7)])
	story('5', [(1, 7, 7)])   # GameData.triggerEvent(5): a task was claimed
	# the meridian tutorial (task 0; GameScreen.closeSecondMenu): 23 when it is done (then the guide page), 24 when the
	# game menu closes with it still open
	story('23', [(1, 9, 7), (3, 7)])
	story('24', [(1, 10, 7)])

	# 2: attract scene of film 1; its script pans the camera and asks for the title
	scene(2, 0, 30, platforms=[(12, 17, 14)])
	table('/m_s_date/2.bin', [player, actor(6, 140, 1), actor(3, 300, 1, flags=0x1D), actor(3, 340, 1, flags=0x1D),
	                          actor(4, 420, 1, flags=0x1D)])
	story('002', [(35, 20), (21, 360, 200, 0, -1, 4), (35, 25), (22,), (35, 10), (16,)])

	# 102: second map (bandits, boss)
	scene(102, 0, 40, platforms=[(10, 14, 15), (18, 22, 13)])
	table('/m_s_date/102.bin', [
		player, gate(16, 1, 101, 1, 3), bandit(220, 1), bandit(300, 2), bandit(380, 2),
		actor(7, 440, 16, param=24, param2=64, extra0=502),
		actor(4, 540, 4, param=5, param2=503, flags=0x1D),   # boss (HP bar); its death runs story 503
		gate(624, 2, 201, 1, 2)])
	story('502', [(21, 540, 200, 0, -1, 6), (35, 10), (1, 4, 7), (22,)])
	story('503', [(1, 8, 7)])

	# 201: town (NPC services); its right gate (entry 2) leads behind the full-version gate
	scene(201, 1, 36)
	# (service, NPC id, sprite); only services whose pages open and close (service 10's openSubMenu(6) is empty)
	npcs = [(2, 4, 8), (12, 1, 9), (3, 0, 10), (4, 0, 10), (5, 0, 10), (6, 0, 10), (7, 0, 10), (8, 0, 10), (11, 0, 10)]
	table('/m_s_date/201.bin', [player, gate(16, 1, 102, 2, 3), actor(7, 60, 16, param=24, param2=64, extra0=504)]
	      + [actor(spr, 72 + 40 * i, 2, param=p, param2=p2) for i, (p, p2, spr) in enumerate(npcs)]
	      + [actor(42, 488, 22), gate(560, 2, 221, 1, 2)])
	story('504', [(1, 6, 7)])  # a trigger, not the map's own script: arrivals are placed by their gate only
	# when no script runs at load (WorldView.updateSprites skips it while Globals.scriptRunning)

	# 221: behind the full-version gate; its script opens the purchase page (declining goes to 201 entry 2)
	scene(221, 1, 30, platforms=[(8, 12, 15)])
	table('/m_s_date/221.bin', [player, gate(16, 1, 201, 2, 3), bandit(260, 3), bandit(340, 3)])
	story('221', [(35, 5), (1, 5, 7), (48, 1)])

	for i, text in DIALOGS.items():
		b = text.encode('utf-8')
		write('/dalog_data/%d.t' % i, struct.pack('>hH', 1, len(b)) + b)

	# tasks (texts: tools/font/texts.txt [task] 0..2): {state, type, offering NPC, NPC to report to, exp, gold};
	# state 1 offered, type 1 collect, 2 talk, 3 kill. Task 0 is the meridian tutorial GameScreen drives: type 0, done
	# when a meridian opens in the game menu, never handed in; the master offers it with the herb task once the
	# abbot's bandit task (1) is claimed, whose gold pays for the cheapest meridian (make_data.py).
	tasks = [(0, 0, 0, 0, 0, 0), (1, 3, 1, 1, 50, 200), (0, 1, 2, 2, 30, 50)]
	write('/data/TaskData.bin', ints([6 * len(tasks)] + [v for t in tasks for v in t]))

	def jagged(path, rows, pack):
		b = ints([len(rows)])
		for r in rows:
			b += ints([len(r)]) + pack(r)
		write(path, b)
	jagged('/data/TaskNewLife.bin', [[], [0, 2], []], ints)
	jagged('/data/TaskAwardRes.bin', [[], [SMALL_POTION, 2], [POTION, 1]], shorts)
	jagged('/data/TaskFindRes.bin', [[], [], [HERB, 1]], shorts)
	jagged('/data/KillEnemy.bin', [[], [BANDIT, 2], []], shorts)


def sounds():
	"""Screen.soundNames: bgm0-4 MIDI (format 0), sfx5-10 WAV (8-bit mono 8 kHz)."""
	def vlq(n):
		b = [n & 0x7f]
		while n > 127:
			n >>= 7
			b.insert(0, (n & 0x7f) | 0x80)
		return bytes(b)
	scale = [60, 62, 64, 67, 69, 72, 74, 76]
	for k in range(5):
		ev = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xc0, (0, 24, 48, 73, 19)[k]])
		for i in range(8):
			note = scale[(i * (k + 2) + k) % 8] - 12 * (k == 4)
			ev += bytes([0, 0x90, note, 90]) + vlq(48) + bytes([0x80, note, 0])
		ev += b'\0\xff\x2f\0'
		write('/sound/bgm%d.mid' % k, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)
	for k in range(5, 11):
		period = 8 + 2 * k
		pcm = bytes(200 if (i // period) % 2 else 56 for i in range(800 + 80 * k))
		write('/sound/sfx%d.wav' % k, b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + len(pcm), b'WAVE', b'fmt ', 16, 1, 1,
		      8000, 8000, 1, 8, b'data', len(pcm)) + pcm)


def main():
	for d in OWNED_DIRS:
		shutil.rmtree(os.path.join(OUT, d), ignore_errors=True)
	sprites()
	ui_images()
	for i in range(110):  # GameData.actorImageCount: the start-up preload asks for every id below it
		if not os.path.exists(os.path.join(OUT, 'actor', '%d.png' % i)):
			write('/actor/%d.png' % i, Img(16, 16, rgb('808080')).png())
	world()
	sounds()


if __name__ == '__main__':
	main()
