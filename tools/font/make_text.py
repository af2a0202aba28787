#!/usr/bin/env python3
"""Writes StringTable's data from tools/font/texts.txt (ResourceLoader layouts):

  /data/text.bin       loadStringMatrix: texts, symbols (read when StringTable is initialised)
  /data/text_menu.bin  loadStringMatrix: MENU tables below (read by StringTable.load())
  /data/text_task.bin  loadStringCube:   tasks[t][row][line]

Run from anywhere: python3 tools/font/make_text.py (make_font.py runs it first).
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, '..', '..', 'src', 'main', 'resources', 'data')
INDEXED = ('texts', 'symbols', 'keys', 'maps')
MENU = ('tips', 'main', 'system', 'extra', 'ranks', 'help', 'about', 'keys', 'npcs', 'maps')


def utf(s):
	b = s.encode('utf-8')
	return struct.pack('>H', len(b)) + b


def strings(a):
	return struct.pack('>h', len(a)) + b''.join(utf(s) for s in a)


def parse(path):
	tables = {}
	tasks = []
	rows = None
	with open(path, encoding='utf-8') as fh:
		for line in fh:
			line = line.rstrip('\n')
			if not line or line.startswith('#'):
				continue
			if line.startswith('['):
				name = line[1:-1]
				if name == 'task':
					rows = [[] for _ in range(5)]
					tasks.append(rows)
				else:
					rows = tables.setdefault(name, [])
				continue
			line = line.replace('\\n', '\n').replace('\\t', '\t')
			if name == 'task':
				k, v = line.split('=', 1)
				rows[int(k)].append(v)
			elif name in INDEXED:
				k, v = line.split('=', 1)
				k = int(k)
				rows.extend([''] * (k + 1 - len(rows)))
				rows[k] = v
			else:
				rows.append(line)
	return tables, tasks


def main():
	t, tasks = parse(os.path.join(HERE, 'texts.txt'))
	t['texts'].extend([''] * (170 - len(t['texts'])))
	out = {
		'text.bin': struct.pack('>h', 2) + strings(t['texts']) + strings(t['symbols']),
		'text_menu.bin': struct.pack('>h', len(MENU)) + b''.join(strings(t[n]) for n in MENU),
		'text_task.bin': struct.pack('>h', len(tasks)) + b''.join(
			struct.pack('>h', len(r)) + b''.join(strings(x) for x in r) for r in tasks),
	}
	for name, data in out.items():
		with open(os.path.join(DATA, name), 'wb') as fh:
			fh.write(data)
		print('data/%s: %d bytes' % (name, len(data)))


if __name__ == '__main__':
	main()
