#!/usr/bin/env python3
"""Writes GameData's tables to src/main/resources/data/gd_*.bin in the layouts of unnamed.ResourceLoader.

Run from the repository root: python3 tools/gamedata/make_data.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', '..', 'src', 'main', 'resources', 'data')
ITEM_BASE = 100

# id: (name, category, flags, use type, value, level, price, frame, attack, defence, description)
# category 0 use, 1 equipment, 2 material, 3 quest; flags 1 pickup popup, 2 used at pickup, 8 label,
# 0x80/0x100/0x200 quick-use HP/MP/both; use type 1 HP, 2 MP, 3 both, 4 frenzy (at a gold cost), 9 skill book;
# value = amount healed, frenzy ticks, skill taught, or equipment type (0 weapon, 1 armour, 2 charm).
ITEMS = {
    100: ('小药瓶', 0, 0x80, 1, 60, 1, 20, 0, 0, 0, '恢复少量生命。'),
    101: ('中药瓶', 0, 0x80, 1, 150, 1, 60, 0, 0, 0, '恢复一些生命。'),
    102: ('回血珠', 0, 2, 1, 30, 1, 0, 0, 0, 0, '拾取后立即恢复生命。'),
    103: ('回气珠', 0, 2, 2, 20, 1, 0, 1, 0, 0, '拾取后立即恢复内力。'),
    104: ('大药瓶', 0, 0x80, 1, 400, 1, 150, 0, 0, 0, '恢复大量生命。'),
    105: ('小内力丹', 0, 0x100, 2, 60, 1, 30, 1, 0, 0, '恢复少量内力。'),
    106: ('金创药', 0, 0x200, 3, 300, 1, 200, 0, 0, 0, '同时恢复生命和内力。'),
    107: ('碧青石', 2, 0, 0, 0, 1, 100, 2, 0, 0, '装备升至一到三星的材料。'),
    108: ('点金石', 2, 0, 0, 0, 1, 300, 2, 0, 0, '装备升至四星、五星的材料。'),
    109: ('修炼丹', 2, 0, 0, 0, 1, 500, 2, 0, 0, '修炼境界所需的丹药。'),
    110: ('狂暴丹', 0, 0, 4, 450, 1, 50, 2, 0, 0, '使用后进入疯狂状态。'),
    115: ('内力丹', 0, 0x100, 2, 200, 1, 120, 1, 0, 0, '恢复大量内力。'),
    120: ('流星剑谱', 0, 0, 9, 0, 1, 200, 3, 0, 0, '学会武功：流星剑。'),
    121: ('烈焰刀谱', 0, 0, 9, 1, 5, 500, 3, 0, 0, '学会武功：烈焰刀。'),
    122: ('寒冰掌谱', 0, 0, 9, 2, 10, 1000, 3, 0, 0, '学会武功：寒冰掌。'),
    123: ('天雷诀', 0, 0, 9, 3, 15, 2000, 3, 0, 0, '学会武功：天雷诀。'),
    130: ('铁剑', 1, 1, 0, 0, 1, 100, 3, 8, 0, '普通的铁剑。'),
    131: ('青钢剑', 1, 1, 0, 0, 5, 400, 3, 20, 0, '青钢打造的利剑。'),
    132: ('龙泉剑', 1, 1, 0, 0, 10, 1200, 3, 40, 0, '名匠铸造的宝剑。'),
    133: ('布衣', 1, 1, 0, 1, 1, 80, 3, 0, 5, '粗布做的衣服。'),
    134: ('皮甲', 1, 1, 0, 1, 5, 300, 3, 0, 12, '兽皮制成的护甲。'),
    135: ('玉佩', 1, 1, 0, 2, 3, 500, 3, 4, 4, '温润的护身玉佩。'),
    140: ('信物', 3, 8, 0, 0, 1, 0, 2, 0, 0, '任务物品。'),
    141: ('药草', 3, 0, 0, 0, 1, 0, 2, 0, 0, '任务物品：山中的药草。'),
}

MERIDIANS = [  # (name, gold to open, effect); the first within the gold of task 1's reward (the tutorial's meridian)
    ('任脉', 200, '拾取金币加倍。'), ('督脉', 800, '静止时恢复生命和内力。'), ('冲脉', 1000, '奔跑速度加快。'),
    ('带脉', 1200, '生命上限增加。'), ('阴维脉', 1500, '受击时不会被击退。'), ('阳维脉', 1800, '攻击时怒气加倍。'),
    ('阴跷脉', 2000, '攻击力增加。'), ('阳跷脉', 2500, '暴击时恢复内力。'), ('手太阴', 3000, '防御力增加。'),
    ('手阳明', 3500, '内力上限增加。'), ('足太阴', 4000, '疯狂状态更持久。'), ('足阳明', 4500, '命中提高。'),
    ('足少阴', 5000, '连击数大增。'),
]

# player per level 1..30: exp to next, max HP, max MP, attack, defence, hit %, evasion %
LEVELS = [[20 * l * l + 10 * l, 160 + 40 * l, 65 + 15 * l, 15 + 5 * l, 2 + 2 * l, 10 + l // 2, 5 + l // 3]
          for l in range(1, 31)]
# enemy per level 0..20: HP, attack, defence, accuracy, evasion, exp, gold, drop item, drop %
ENEMIES = [[50 + 30 * l, 10 + 6 * l, 2 + 2 * l, 5 + l, 5 + l // 2, 5 + 3 * l, 3 + 2 * l,
            (100, 105, 100, 107)[l % 4], 10] for l in range(0, 21)]
# rank 0..9 bonuses: max HP, max MP, attack, defence
RANKS = [[60 * r, 25 * r, 4 * r, 2 * r] for r in range(10)]
# star 1..5: gold, material item
STARS = [[200, 107], [500, 107], [1000, 107], [2000, 108], [4000, 108]]
SHOPS = [[100, 101, 104, 105, 115, 106, 110, 107], [130, 131, 133, 134, 135]]


def ints(*v):
    return struct.pack('>%di' % len(v), *v)


def shorts(v):
    return struct.pack('>%dh' % len(v), *v)


def int_matrix(rows):
    return ints(len(rows), len(rows[0])) + b''.join(ints(*r) for r in rows)


def short_jagged(rows):
    return ints(len(rows)) + b''.join(ints(len(r)) + shorts(r) for r in rows)


def utf(s):
    b = s.encode('utf-8')  # no NUL or supplementary characters here, so equal to modified UTF-8
    return struct.pack('>H', len(b)) + b


def string_matrix(rows):
    return struct.pack('>h', len(rows)) + b''.join(struct.pack('>h', len(r)) + b''.join(utf(s) for s in r)
                                                     for r in rows)


def main():
    ids = range(ITEM_BASE, max(ITEMS) + 1)
    files = {
        'gd_items.bin': short_jagged([list(ITEMS[i][1:10]) if i in ITEMS else [] for i in ids]),
        'gd_text.bin': string_matrix([[ITEMS[i][0] if i in ITEMS else '' for i in ids],
                                      [ITEMS[i][10] if i in ITEMS else '' for i in ids],
                                      [m[0] for m in MERIDIANS], [m[2] for m in MERIDIANS]]),
        'gd_meridian.bin': int_matrix([[m[1]] for m in MERIDIANS]),
        'gd_level.bin': int_matrix(LEVELS),
        'gd_enemy.bin': int_matrix(ENEMIES),
        'gd_rank.bin': int_matrix(RANKS),
        'gd_star.bin': int_matrix(STARS),
        'gd_shop.bin': short_jagged(SHOPS),
        # enemy level per map [map / 100][map % 100]; 0 keeps each actor's own level
        'gd_maplevel.bin': short_jagged([[0] * 100 for _ in range(4)]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
