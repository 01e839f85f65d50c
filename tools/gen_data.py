#!/usr/bin/env python3
"""Writes the game's data, and blank placeholder art and sound, into
src/main/resources/res/ in the formats the loaders read. Run by hand:
python3 tools/gen_data.py"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


class Out(bytearray):
    def b(self, *v): self.extend(struct.pack('>%db' % len(v), *v)); return self
    def h(self, *v): self.extend(struct.pack('>%dh' % len(v), *v)); return self
    def i(self, *v): self.extend(struct.pack('>%di' % len(v), *v)); return self
    def utf(self, s):
        data = s.encode('utf-8')
        self.h(len(data)); self.extend(data); return self
    def shorts(self, v): self.h(len(v)); return self.h(*v)       # short count, shorts
    def ishorts(self, v): self.i(len(v)); return self.h(*v)      # ShapeRenderer.readShorts


def save(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data))


def png(w, h, rects=(), bg=None):
    """A picture of plain fills: rects are (x, y, w, h, rgba); the rest is bg or clear."""
    px = [[bg or (0, 0, 0, 0)] * w for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(y0, min(h, y0 + rh)):
            for x in range(x0, min(w, x0 + rw)):
                px[y][x] = c
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def blocks(w, h, cells):
    """A sheet of frames side by side: cells are (x, w, h, colour), bottom aligned."""
    return png(w, h, [(x, h - ch, cw, ch, rgb(c)) for x, cw, ch, c in cells])


# ─── Actors: frames and actions (Actor.load) ────────────────────────────────

def actor(picture, frames, actions):
    """frames: (sheet, x, y, w, h, ox, oy, part); actions: (down, forward, steps),
    steps: (frame, duration, forward, body box, attack box)."""
    o = Out().i(len(picture))
    o.extend(picture)
    o.h(len(frames))
    for f in frames:
        o.h(*f)
    o.h(len(actions))
    for down, fwd, steps in actions:
        o.h(down, fwd, len(steps))
        for frame, dur, step, body, attack in steps:
            o.h(frame, dur, step, *body, *attack)
    return o


NONE = (0, 0, 0, 0)


def act(frame, dur=4, body=NONE, attack=NONE, step=0, down=0, fwd=0, n=1):
    return (down, fwd, [(frame, dur, step, body, attack)] * n)


def sheet_actor(w, h, cells):
    return actor(blocks(w, h, cells), [], [])


# Animations: 0 player, 1 monster, 2 NPC, 3 pickups, 4 platform, 5 spring, 6 crate,
# 7 barrel, 8 block, 9 flag, 10 tutorial, 11 effects, 12 shot, 13 portraits.
STAND = (-6, -30, 6, 0)
CROUCH = (-6, -18, 6, 0)
SWING = (4, -26, 28, -6)
LOW = (4, -16, 26, -2)
sheets = {}
anims = {}

sheets[0] = sheet_actor(112, 32, [(0, 16, 32, 0x3060E0), (16, 16, 20, 0x3060E0), (32, 32, 32, 0x3060E0),
                                  (64, 32, 32, 0x80A0FF), (96, 16, 28, 0x5080F0)])
player = [act(0, body=STAND) for _ in range(52)]
for a in (3, 16, 17, 37, 38, 39):
    player[a] = act(0, 6, STAND)
player[0] = act(0, 4, STAND, n=2)
player[5] = act(0, 3, STAND, step=3, n=2)
player[6] = act(0, 3, STAND, step=1)
player[8] = act(4, 20, STAND, down=-2560)
player[9] = act(4, 20, STAND, down=-2304)
player[11] = act(4, 20, STAND, down=-2560, fwd=768)
player[12] = act(4, 20, STAND, down=-2304, fwd=768)
for a in (7, 10, 13, 14, 15):
    player[a] = act(4, 30, STAND)
for a in (18, 19, 20, 22, 23, 24, 25, 26):
    player[a] = (0, 0, [(2, 2, 0, STAND, NONE), (2, 2, 0, STAND, SWING), (2, 2, 0, STAND, NONE)])
player[21] = act(2, 1, STAND)
for a in (27, 28, 29):
    player[a] = act(2, 3, STAND, SWING, n=2)
for a in (2, 30, 35, 36):
    player[a] = act(1, 2, CROUCH)
for a in (31, 32, 33):
    player[a] = act(1, 3, CROUCH, LOW, n=2)
player[34] = act(1, 3, CROUCH, step=2)
player[40] = (0, 0, [(5, 6, 0, NONE, NONE)] * 3)
anims[0] = actor(b'', [(0, 0, 0, 16, 32, -8, -32, 0), (0, 16, 12, 16, 20, -8, -20, 0), (0, 32, 0, 32, 32, -8, -32, 2),
                       (0, 64, 0, 32, 32, -8, -32, 2), (0, 96, 4, 16, 28, -8, -32, 0), (0, 0, 20, 32, 12, -16, -12, 0)], player)

sheets[1] = sheet_actor(88, 24, [(0, 20, 24, 0xC03020), (20, 32, 24, 0xE04020), (52, 20, 24, 0xFF8080), (72, 16, 8, 0x802010)])
MBODY = (-8, -22, 8, 0)
anims[1] = actor(b'', [(1, 0, 0, 20, 24, -10, -24, 0), (1, 20, 0, 32, 24, -10, -24, 0), (1, 52, 0, 20, 24, -10, -24, 0),
                       (1, 72, 16, 16, 8, -8, -8, 0)],
                 [act(0, 4, MBODY), act(0, 4, MBODY, n=2),
                  (0, 0, [(1, 4, 0, MBODY, NONE), (1, 3, 0, MBODY, (4, -20, 24, -4)), (0, 3, 0, MBODY, NONE)]),
                  act(2, 3, MBODY, n=2), act(3, 4, NONE, n=3)])

sheets[2] = sheet_actor(48, 32, [(0, 16, 32, 0x20A020), (16, 16, 32, 0x40C040), (32, 16, 32, 0x208020)])
anims[2] = actor(b'', [(2, x, 0, 16, 32, -8, -32, 0) for x in (0, 16, 32)],
                 [(0, 0, [(f, 30000, 0, (-8, -30, 8, 0), NONE) for f in (0, 1, 2)])])

sheets[3] = sheet_actor(22, 12, [(0, 10, 10, 0xFFD000), (10, 12, 12, 0x00E0E0)])
anims[3] = actor(b'', [(3, 0, 2, 10, 10, -5, -10, 0), (3, 10, 0, 12, 12, -6, -12, 0)],
                 [act(0, 4, (-5, -10, 5, 0)), act(1, 4, (-6, -12, 6, 0))])

sheets[4] = sheet_actor(48, 8, [(0, 48, 8, 0x909090)])
anims[4] = actor(b'', [(4, 0, 0, 48, 8, -24, -8, 0)], [act(0, 4, (-24, -8, 24, 0))])

sheets[5] = sheet_actor(32, 12, [(0, 16, 12, 0x30C030), (16, 16, 6, 0x30C030)])
anims[5] = actor(b'', [(5, 0, 0, 16, 12, -8, -12, 0), (5, 16, 6, 16, 6, -8, -6, 0)],
                 [act(0, 4, (-8, -12, 8, 0)), (0, 0, [(1, 3, 0, (-8, -6, 8, 0), NONE), (0, 3, 0, (-8, -12, 8, 0), NONE)])])

sheets[6] = sheet_actor(32, 16, [(0, 16, 16, 0x906030), (16, 16, 8, 0x604020)])
CRATE = (-8, -16, 8, 0)
anims[6] = actor(b'', [(6, 0, 0, 16, 16, -8, -16, 0), (6, 16, 8, 16, 8, -8, -8, 0)],
                 [act(0, 4, CRATE), act(0, 2, CRATE, n=2), act(1, 4, NONE, n=2), act(1, 4), act(1, 4)])

sheets[7] = sheet_actor(64, 48, [(0, 16, 20, 0x801010), (16, 48, 48, 0xFF9000)])
BARREL = (-8, -20, 8, 0)
anims[7] = actor(b'', [(7, 0, 28, 16, 20, -8, -20, 0), (7, 16, 0, 48, 48, -24, -40, 0)],
                 [act(0, 4, BARREL), act(0, 4, BARREL, n=2), act(1, 3, BARREL, (-24, -40, 24, 8), n=3)])

sheets[8] = sheet_actor(16, 32, [(0, 16, 32, 0x707080)])
BLOCK = (-8, -32, 8, 0)
anims[8] = actor(b'', [(8, 0, 0, 16, 32, -8, -32, 0)], [act(0, 4, BLOCK), act(0, 4, BLOCK, n=2)] + [act(0, 4, BLOCK)] * 4)

sheets[9] = sheet_actor(8, 24, [(0, 8, 24, 0xFF2020)])
anims[9] = actor(b'', [(9, 0, 0, 8, 24, -4, -24, 0)], [act(0, 4, (-4, -24, 4, 0))])

sheets[10] = sheet_actor(1, 1, [])
anims[10] = actor(b'', [], [act(-1, 10)] * 4)

sheets[11] = sheet_actor(40, 24, [(0, 16, 16, 0xFFFF60), (16, 24, 24, 0xFFFFFF)])
anims[11] = actor(b'', [(11, 0, 8, 16, 16, -8, -8, 0), (11, 16, 0, 24, 24, -12, -12, 0)],
                  [act(1, 3, n=3)] + [act(0, 2, n=2)] * 7 + [act(1, 2, n=2)] * 3)

sheets[12] = sheet_actor(6, 3, [(0, 6, 3, 0xFFFF00)])
anims[12] = actor(b'', [(12, 0, 0, 6, 3, -3, -2, 0)],
                  [act(0, 4, (-3, -2, 3, 1))] * 9 + [act(0, 4, (-3, -2, 3, 1), fwd=2048), act(0, 4, (-3, -2, 3, 1), fwd=3072)])

sheets[13] = sheet_actor(96, 48, [(0, 48, 48, 0xE0C090), (48, 48, 48, 0x90C0E0)])
anims[13] = actor(b'', [(13, 0, 0, 48, 48, -24, -48, 0), (13, 48, 0, 48, 48, -24, -48, 0)], [act(0, 8), act(1, 8)])


def pack_assets(levels, anim_list, sheet_list):
    o = Out().b(len(levels))
    for ids in levels:
        o.b(len(ids)).b(*ids)
    blobs = Out()
    for table in (anim_list, sheet_list):
        o.h(len(table))
        for data in table:
            o.i(len(blobs))
            blobs.extend(data)
        o.i(len(blobs))
    return o + blobs


# ─── Kinds (config.bin): animation, behaviour, -, hittable, falls ───────────

KINDS = [  # name, animation, behaviour, hittable, falls
    ('player', 0, 0, 0, 1), ('m4', 1, 4, 1, 1), ('m100', 1, 100, 1, 1), ('m101', 1, 101, 1, 1),
    ('m111', 1, 111, 1, 1), ('money', 3, 8, 0, 0), ('item', 3, 7, 0, 0), ('platform', 4, 152, 0, 0),
    ('spring', 5, 151, 0, 0), ('crate', 6, 9, 1, 0), ('barrel', 7, 154, 1, 0), ('block', 8, 103, 1, 0),
    ('flag', 9, 150, 0, 0), ('zone', -1, 3, 0, 0), ('npc', 2, 666, 0, 0), ('trigger', -1, 666, 0, 0),
    ('tutorial', 10, 500, 0, 0), ('hit', 11, 1000, 0, 0), ('shot', 12, 301, 0, 0), ('marker', -1, 666, 0, 0),
    ('sparkle', 11, 666, 0, 0), ('guide', 10, 300, 0, 0)]
K = {k[0]: i for i, k in enumerate(KINDS)}

# ─── Levels: the actors' records (scenes.bin) ───────────────────────────────
# record: [0] kind, [1] -, [2] flags, [3] state, [4] life, [5] order, [6] -, [7] action,
# [8] x, [9] y, [10..13] box, [14] -, [15..] parameters.
# flags: 1 faces left, 2 kept away, 4 always active, 8 shown, 0x10 kept across levels, 0x20 stood on.


def rec(kind, x, y, params=(), flags=8, action=0, order=1, box=None, life=0):
    if box is None:
        box = (x - 16, y - 32, x + 16, y)
    return [K[kind], 0, flags, 0, life, order, 0, action, x, y] + list(box) + [0] + list(params)


def zone(kind, x0, x1, params=(), y0=0, y1=224):
    return rec(kind, (x0 + x1) // 2, y1, params, flags=0, order=-1, box=(x0, y0, x1, y1))


M = lambda kind, x, flags=8: rec(kind, x, 192, (40, 80, 256, 10, 2, 30), flags, life=50)
L0 = [
    rec('player', 40, 192, (K['shot'], K['hit']), flags=4 | 8 | 0x10, order=5),         # 0
    rec('tutorial', 80, 192, (0, 1, 2, 5, 1, 2, 0, 3, 4, 0), order=-1, box=(0, 0, 176, 224)),  # 1
    rec('npc', 136, 192, flags=8 | 0x14),                                                # 2 elder
    rec('money', 248, 128, (50,)),                                                       # 3
    rec('item', 300, 192, (0, 2), action=1),                                             # 4 armour
    rec('item', 330, 192, (1, 0), action=1),                                             # 5 gem
    rec('platform', 380, 160, (1, 1, 64, 0, 20), flags=8 | 0x20, box=(340, 130, 420, 170)),  # 6
    M('m4', 460),                                                                        # 7
    rec('crate', 520, 192),                                                              # 8
    rec('barrel', 550, 192),                                                             # 9
    rec('block', 600, 192, flags=8 | 0x20, life=1),                                              # 10
    rec('spring', 650, 192, (-2, -12), flags=8 | 0x20),                                  # 11
    rec('flag', 700, 192),                                                               # 12
    zone('trigger', 716, 730),                                                           # 13 pan
    zone('zone', 760, 940, (0, 0, 0, 0, 1, 1, 15, 16, -1, -1)),                          # 14 arena
    M('m100', 820, 4 | 8),                                                               # 15
    M('m101', 880, 4 | 8),                                                               # 16
    M('m111', 920, 4 | 8),                                                               # 17
    zone('trigger', 944, 950),                                                           # 18 quest done
    zone('trigger', 966, 972),                                                           # 19 cutscene
    rec('marker', 980, 150, (0,), flags=0, order=-1, box=(960, 100, 1000, 200)),         # 20
    rec('npc', 1010, 192, action=0),                                                     # 21 messenger
    zone('trigger', 1008, 1024),                                                         # 22 exit
    rec('sparkle', 500, -200, order=-1, box=(490, -240, 510, -200)),                     # 23
]
L1 = [
    rec('player', 40, 96, (K['shot'], K['hit']), flags=4 | 8 | 0x10, order=5),          # 0
    M('m4', 260),                                                                        # 1
    rec('guide', 200, 192, order=-1, box=(180, 150, 220, 192)),                          # 2
    rec('money', 300, 192, (20,)),                                                       # 3
    zone('trigger', 496, 512),                                                           # 4 exit
]
CUTSCENES0 = [(40, [(20, [(0, 980, 150, 0, 0), (20, 900, 150, 0, 1), (40, 980, 150, 0, 0)]),
                    (21, [(0, 1010, 192, 0, 1), (40, 960, 192, 0, 1)])])]


def scene(string_index, flags, records, cutscenes):
    o = Out().h(string_index, 0).i(0).h(flags, len(records))
    at = 0
    for r in records:
        o.i(at)
        at += 2 * len(r)
    o.i(at)
    for r in records:
        o.h(*r)
    o.b(len(cutscenes))
    for length, tracks in cutscenes:
        o.h(length).b(len(tracks))
        for actor_id, keys in tracks:
            o.h(actor_id).b(len(keys))
            for step, x, y, action, facing in keys:
                o.h(step, x, y).b(action, facing, 0)
    return o


# ─── Maps (map.bin) ─────────────────────────────────────────────────────────

def level_map(cols, ground, solids=(), oneway=(), ceilings=()):
    rows = 14
    l0 = [3] * (cols * rows)
    l1 = [-1] * (cols * rows)
    l2 = [0] * (cols * rows)
    for c in range(cols):
        l0[ground * cols + c] = 1
        for r in range(ground, rows):
            l2[r * cols + c] = 1
            if r > ground:
                l0[r * cols + c] = 0
    for tiles, code, look in ((solids, 1, 2), (oneway, 14, 2), (ceilings, 7, 2)):
        for c, r in tiles:
            l2[r * cols + c] = code
            l0[r * cols + c] = look
    for c in range(4, cols, 9):
        l1[(ground - 1) * cols + c] = 0
    return cols, rows, l0, l1, l2


MAPS = [level_map(64, 12, oneway=[(c, 8) for c in range(13, 18)], ceilings=[(c, 9) for c in range(8, 11)]),
        level_map(32, 12, solids=[(c, 6) for c in range(12, 16)])]


def tile_table(graphic, frames):
    """One tile graphic, with an empty list; props -> (graphic, frame); tile ids -> (prop, transform)."""
    o = Out().b(1).h(graphic).h(0).b(frames)
    for t in range(frames):
        o.b(graphic, t)
    o.b(frames)
    for t in range(frames):
        o.b(t, 0)
    return o


def map_pack():
    o = Out().b(0).i(0)
    bodies = Out()
    offsets = []
    for cols, rows, l0, l1, l2 in MAPS:
        offsets.append(len(bodies))
        bodies.h(cols, rows).b(16, 16, 0, 0)
        for layer in (l0, l1, l2):
            bodies.b(*layer)
    offsets.append(len(bodies))
    o.b(len(MAPS)).i(*offsets)
    o.extend(bodies)
    for graphic, frames in ((0, 4), (1, 1)):
        body = tile_table(graphic, frames)
        o.b(1).i(0, len(body))
        o.extend(body)
    tiles = [actor(png(64, 16, [(0, 0, 16, 16, rgb(0x8B5A2B)), (16, 0, 16, 16, rgb(0x3CA03C)), (32, 0, 16, 16, rgb(0x808080)),
                                (48, 0, 16, 16, rgb(0x88C8F8))]), [(-1, 16 * t, 0, 16, 16, 0, 0, 0) for t in range(4)], []),
             actor(png(16, 16, [(2, 4, 12, 12, rgb(0x1E7A1E))]), [(-1, 0, 0, 16, 16, 0, 0, 0)], [])]
    at = 0
    for t in tiles:
        o.i(at)
        at += len(t)
    o.i(at)
    for t in tiles:
        o.extend(t)
    return o


# ─── Texts, questions, styles ───────────────────────────────────────────────

def string_tables(tables):
    o = Out().h(len(tables))
    bodies = Out()
    for t in tables:
        o.i(len(bodies))
        bodies.h(len(t))
        for s in t:
            bodies.utf(s)
    o.i(len(bodies))
    return o + bodies


PROMPTS = [['', '按4键或6键走动', '46', '按5键攻击', '5', '很好，出发吧！'], ['']]

QUESTIONS = [('你愿意帮助村子吗？', [0, 2, 1, 3, 3, 0], ['愿意', '不愿意'])]


def choices():
    o = Out().h(len(QUESTIONS)).i(*([0] * (len(QUESTIONS) + 1)))
    for label, tags, options in QUESTIONS:
        o.shorts(tags).utf(label).h(len(options))
        for text in options:
            o.shorts([]).utf(text)
    return o


HELP = ['按4键、6键或左右键走动，按2键或上键跳跃，在空中再按一次为二段跳。按8键或下键蹲下，蹲在木板上再按一次下键可以跳下木板。'
        '按5键或确定键攻击，连续按可以连击。装备枪以后按5键射击。按1键、3键向前斜跳。左软键打开菜单。'
        '打倒妖怪可以获得经验，经验满了就会升级。碰到金钱和物品就能拾取。在村长那里可以接受任务，完成以后回去提交，领取奖励。']
ABOUT = ['无名之村\n版本 1.0\n\n一个小小的动作冒险游戏。\n画面与声音为占位素材。']


# ─── Items (item.bin) ───────────────────────────────────────────────────────

def items():
    o = Out()

    def texts(rows):
        o.h(len(rows))
        for row in rows:
            for s in row:
                o.utf(s)

    def table(rows):
        o.h(len(rows))
        for row in rows:
            o.ishorts(row)

    def stats(**kw):
        row = [0] * 12
        for k, v in kw.items():
            row[int(k[1:])] = v
        return row

    texts([('木剑', 'w00', '一把木剑。吸取生命005000000'), ('手枪', 'g01', '一把手枪。目标流血003000000'),
           ('布衣', 'a00', '一件布衣。防御免伤002000000')])
    table([[100, 0, 1, 0, 201], [300, 0, 1, 0, 999], [80, 0, 1, 1, 999]])
    table([stats(s4=5), stats(s4=3), stats(s5=3)])
    texts([('红宝石', 'j00', '镶嵌后吸取攻击002001000')])
    table([[50, 0, 0, 0]])
    table([stats(s4=2)])
    texts([('小药水', 'p00', '恢复少量生命'), ('大药水', 'p01', '恢复大量生命')])
    table([[0, 30], [0, 80]])
    table([stats(s0=30), stats(s0=80)])
    table([[0]])
    table([[0, 0, 0, 0, 0, 1]])
    return o


# ─── Level script (stage.bin) ───────────────────────────────────────────────

END, TALK, QUESTION, PICTURE, QUESTS, PAN, CUTSCENE, LEVEL, COUNTDOWN, MESSAGE, EFFECT, SWITCH, IF_SWITCH, \
    IF_ANSWER, QUEST, ALLOW, TITLE = range(17)


def quest(index, kind, name, summary, detail, note, r1, r2, item, equip):
    o = Out().b(index, kind).utf(name).utf(summary).utf(detail).utf(note)
    for r in (r1, r2):
        o.b(1).h(r[0]).b(0).h(r[1]) if r else o.b(0)
    for r in (item, equip):
        o.b(1).h(*r) if r else o.b(0)
    return o


def program(*commands):
    """Commands as lists; ('label', n) marks a place an IF jumps to."""
    out, labels, fix = [], {}, []
    for c in commands:
        if c[0] == 'label':
            labels[c[1]] = len(out)
            continue
        for j, v in enumerate(c):
            if isinstance(v, str):
                fix.append((len(out) + j, v))
        out.extend(c)
    for at, name in fix:
        out[at] = labels[name]
    return out


T0 = ['村长：年轻人，欢迎来到无名村。', '村外的妖怪越来越多了。', '太好了！拿着这个，去东边看看吧。', '唉，那我只好另想办法了。',
      '很久以前，妖怪第一次袭击了村子……', '任务完成了，回去找村长吧。', '那边好像有什么东西。', '信使：村长！东边来消息了！']
TAGS0 = [[3, 0, 0, 3, 2, 1], [], [0, 1, 2], [0, 1, 3], [], [], [], [3, 0, 0]]
E0 = [
    (0, 2, 0, program([TALK, 0, 2, 0, 0, 0], [TALK, 0, 2, 1, 1, 1], [QUESTION, 0], [IF_ANSWER, 0, 0, 'no'],
                      [TALK, 3, 2, 0, 0, 2], [PICTURE, 0, 0, 4], [QUESTS, 1], [ALLOW, 0], [END],
                      ('label', 'no'), [TALK, 1, 2, 0, 0, 3], [END])),
    (0, 13, 0, program([PAN, 880, 120, 1280], [EFFECT, 23], [MESSAGE, 1, 6], [END])),
    (0, 18, 0, program([IF_SWITCH, 1, 0, 'done'], [QUEST, 0, 99], [SWITCH, 1, 1], [ALLOW, 1], [MESSAGE, 2, 5],
                       ('label', 'done'), [END])),
    (0, 19, 0, program([CUTSCENE, 0, 20], [TALK, 2, 21, 0, 1, 7], [END])),
    (0, 22, 0, program([LEVEL, 1, 40, 96, 0, 1], [END])),
]
T1 = ['快！在时间用完以前找到出口！', '你回到了村子。']
E1 = [
    (1, 2, 0, program([COUNTDOWN, 8, 0], [MESSAGE, 1, 0], [SWITCH, 2, 1], [END])),
    (0, 4, 0, program([COUNTDOWN, 0, 0], [LEVEL, 0, 990, 192, 1, 0], [END])),
]


def stage():
    o = Out().h(13).h(3).b(1, 1, 2)
    quests = [quest(0, 0, '清除妖怪', '东边的妖怪扰乱了村子，去看看吧。', '你接受了任务：清除妖怪。', '干得好！妖怪被赶跑了。',
                    (14, 100), (35, 60), (0, 1), (1, 1)),
              quest(1, 1, '寻找宝石', '听说东边有宝石。', '你接受了任务：寻找宝石。', '你找到了宝石。', (4, 2), None, None, None),
              quest(2, 1, '保护信使', '信使要从东边回来。', '你接受了任务：保护信使。', '信使平安到达。', (1, 20), None, None, None)]
    o.h(len(quests))
    for q in quests:
        o.extend(q)
    o.b(1).b(3, 0, 1, 2)
    levels = Out()
    offsets = []
    for texts, tags, events in ((T0, TAGS0, E0), (T1, [[]] * len(T1), E1)):
        offsets.append(len(levels))
        levels.h(len(texts))
        for t, g in zip(texts, tags):
            levels.utf(t).ishorts(g)
        levels.h(len(events))
        for kind, a, b, commands in events:
            levels.h(kind, a, b).ishorts(commands)
    offsets.append(len(levels))
    o.b(2).i(*offsets)
    return o + levels


# ─── Sound: silent placeholders ─────────────────────────────────────────────

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
WAV = (b'RIFF' + struct.pack('<I', 36 + 800) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
       + b'data' + struct.pack('<I', 800) + b'\x80' * 800)


def main():
    scenes = [scene(0, 0, L0, CUTSCENES0), scene(1, 1, L1, [])]
    config = Out().b(len(scenes))
    at = 0
    for s in scenes:
        config.i(at)
        at += len(s)
    config.i(at).h(0, 0, 176, 220).h(len(anims), 2, len(anims))
    for _ in scenes:
        config.h(0)
    config.b(len(KINDS))
    for name, animation, behaviour, hittable, falls in KINDS:
        config.h(animation, behaviour).b(0, hittable, falls)
    save('config.bin', config)
    save('scenes.bin', b''.join(scenes))
    save('flyer.bin', Out().h(1, 1, 10, 20, 30).h(0, 0, 0, 0))
    save('string.bin', string_tables(PROMPTS))
    save('keyArray.bin', Out().h(1).i(0, 2).h(0))
    save('choice.bin', choices())
    save('CSS.bin', Out().h(4).h(0, 0, 0, 1, 1, 0, 2, 0, 0, 3, 2, 0))
    save('map.bin', map_pack())
    save('animation.bin', pack_assets([list(range(14)), [0, 1, 2, 3, 10, 11, 12, 13]],
                                      [anims[i] for i in range(14)], [sheets[i] for i in range(14)]))
    save('res.bin', pack_assets([], [actor(b'', [(0, 0, 0, 120, 80, -60, -40, 0)], [act(0, 8)])],
                                [sheet_actor(120, 80, [(0, 120, 80, 0x604080)])]))
    save('help_about.bin', Out().h(len(HELP)).utf(HELP[0]).h(len(ABOUT)).utf(ABOUT[0]))
    save('item.bin', items())
    save('stage.bin', stage())
    for name in ('1.mid', '2.mid', '3.mid'):
        save(name, MIDI)
    save('logo_soud.wav', WAV)
    save('sp/logo_soud.wav', WAV)
    pictures = {'fengmian': (176, 220, 0x203050), 'zi': (80, 16, 0xFFFFFF), 'ms': (80, 16, 0xFFFFFF),
                'needSound': (120, 40, 0x406080), 'yes': (32, 16, 0x40A040), 'no': (32, 16, 0xA04040),
                'tishi': (120, 30, 0x806020), 'pause': (120, 60, 0x404040), 'next': (8, 8, 0xFFFFFF), 'sp/pause': (120, 60, 0x404040),
                'sp/moreGame': (160, 120, 0x303060), 'sp/gamelogo': (120, 60, 0xC08020), 'sp/star': (16, 8, 0xFFE000),
                'sp/bg': (176, 220, 0x101020), 'sp/logo51': (24, 24, 0xE0E0FF), 'sp/logo52': (24, 24, 0xC0C0FF)}
    for i, size in enumerate([(40, 20), (40, 20), (120, 20), (8, 4)]):
        pictures['sp/sound_%d' % i] = size + (0x60A0E0,)
    for i in range(6):
        pictures['sp/logo%d' % i] = (24, 24, 0x8080FF)
    for i in range(4):
        pictures['sp/logo_%d' % i] = (100, 50, 0x8080FF)
    for name, (w, h, c) in pictures.items():
        save(name + '.png', png(w, h, bg=rgb(c)))


if __name__ == '__main__':
    main()
