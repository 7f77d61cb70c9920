#!/usr/bin/env python3
"""Packs the game's resource files into src/main/resources from the plain-text tables beside
this script: texts.txt ("l"), index.txt, art.txt ("p", "g0".."g8"), sounds.txt ("s") and
table.txt ("b0"), with the offsets, lengths and tables that resource "i" holds.
Run from anywhere: python3 res/pack.py"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

def lines(name):
    for line in open(os.path.join(HERE, name), encoding="utf-8"):
        line = line.split("#")[0].strip() if not name.startswith("texts") else line.rstrip("\n")
        if line and not line.startswith("#"):
            yield line

def be(fmt, values):
    return struct.pack(">" + fmt * len(values), *values)

def write(name, data):
    open(os.path.join(OUT, name), "wb").write(data)

ix = [0] * 540      # indexTable
lt = [0] * 296      # lengthTable
types = [0] * 47    # sound types

# Texts: four blocks of readUTF strings.
texts = {}
for line in lines("texts.txt"):
    n, text = line.split("\t", 1)
    texts[int(n)] = text.replace("\\n", "\n")
assert sorted(texts) == list(range(129))

# Keys, string blocks, items and menus.
menus = {}
for line in lines("index.txt"):
    w = line.split()
    v = [int(x) for x in w[1:]]
    if w[0] == "keys":
        ix[v[0]:v[0] + len(v) - 1] = v[1:]
    elif w[0] == "blocks":
        ix[37:42] = v
    elif w[0] == "item":
        ix[400 + 4 * v[0]:404 + 4 * v[0]] = v[1:]
    elif w[0] == "menu":
        menus[v[0]] = v[1:]
for i in range(35):
    if ix[400 + 4 * i:404 + 4 * i] == [0, 0, 0, 0]:
        ix[403 + 4 * i] = 16
offset = 0
for m in sorted(menus):
    ix[377 + m] = offset
    ix[262 + offset:262 + offset + len(menus[m])] = menus[m]
    offset += len(menus[m])
assert offset <= 115

blob = b""
for block in range(4):
    lt[block] = len(blob)
    for n in range(ix[37 + block], ix[38 + block]):
        data = texts[n].encode("utf-8")
        blob += struct.pack(">H", len(data)) + data
write("l", blob)

# Art: one palette, plain box frames, groups and image slots.
frames = {}
for line in lines("art.txt"):
    w = line.split()
    if w[0] == "palette":
        colours = [int(c, 16) for c in w[1:]]
        write("p", bytes([1, len(colours) + 1]) + be("H", colours))
    elif w[0] == "frame":
        first, last = (w[1].split("-") + [w[1]])[:2]
        step = 1 if w[4].endswith("+") else 0
        for n in range(int(first), int(last) + 1):
            colour = int(w[4].rstrip("+")) + step * (n - int(first))
            frames[n] = (int(w[2]), int(w[3]), colour, [int(t) for t in w[5:]])
    elif w[0] == "group":
        g, first, count = map(int, w[1:])
        ix[42 + g], ix[51 + g] = count, first
        data = b""
        for n in range(first, first + count):
            width, height, colour, variants = frames[n]
            data += be("H", [width, height]) + bytes([0]) + bytes([colour]) * (width * height)
            data += bytes([len(variants)] + variants)
        write("g%d" % g, data)
assert sorted(frames) == list(range(151))
slot = 0
for n in range(151):
    width, height, colour, variants = frames[n]
    ix[60 + n] = slot
    lt[4 + n] = 6 + width * height + len(variants)
    slot += 1 + len(variants)
assert slot <= 239

# Sounds: MIDI placeholders, each type-1 sound in its own player slot.
midi = b"MThd" + be("I", [6]) + be("H", [0, 1, 96]) + b"MTrk" + be("I", [4]) + bytes([0, 0xFF, 0x2F, 0])
sounds = {}
for line in lines("sounds.txt"):
    w = line.split()
    if w[0] == "sound":
        sounds[int(w[1])] = (int(w[2]), int(w[3]))
    elif w[0] == "groups":
        ix[213], ix[211], ix[214], ix[212] = map(int, w[1:])
data, player = b"", 0
for n in range(47):
    kind, window = sounds.get(n, (0, 0))
    types[n] = kind
    lt[155 + n] = len(data)
    lt[202 + n] = window
    if kind == 1:
        ix[215 + n] = player
        player += 1
        data += midi
        lt[249 + n] = len(midi)
assert player <= 42
write("s", data)

# The table.
areas = [0] * 10
bodies = {}
body = None
units, quads, objects, scenes, anims = {}, {}, {}, [0] * 10, {}
keygroups, kick, paths, squares = [], [], {}, []
def point(text):
    x, y = text.split(",")
    return int(x), int(y)
for line in lines("table.txt"):
    w = line.replace(":", " ").split()
    if w[0] == "area":
        areas[2 * int(w[1]):2 * int(w[1]) + 2] = [int(w[2]), int(w[3])]
    elif w[0] == "body":
        body = bodies.setdefault(int(w[1]), [])
    elif w[0] == "edges":
        kind, tag = w[1], int(w[2])
        flags = tag << 8 | (0x40 if kind == "wall" else 0x80 | int(kind[4:]) & 0x7E if kind.startswith("kick") else 0)
        body.append((flags, [point(p) for p in w[3:]]))
    elif w[0] == "unit":
        units[int(w[1])] = [*point(w[2])] + [int(x) for x in w[3:7]] + [0, 0, int(w[7])]
    elif w[0] == "quad":
        quads[int(w[1])] = [point(p) for p in w[2:7]]
    elif w[0] == "quaddiv":
        quads[int(w[1])].append(int(w[2]))
    elif w[0] == "keygroups":
        keygroups = [int(x) for x in w[1:]]
    elif w[0] == "kick":
        kick = [c for p in w[1:] for c in point(p)]
    elif w[0] == "scene":
        scenes[int(w[1])], scenes[5 + int(w[1])] = int(w[2]), int(w[3])
    elif w[0] == "object":
        extra = w[5:]
        transform = int(extra[0]) if extra and extra[0] != "hidden" else 0
        objects[int(w[1])] = [int(w[2]), int(w[3]), int(w[4]), transform, 0 if "hidden" in extra else 1]
    elif w[0] == "anim":
        anims[int(w[1])] = [int(w[2]) << 6 | int(w[3]), int(w[4], 2)]
    elif w[0] in ("snakepath", "shippath"):
        paths[w[0]] = [point(p) for p in w[1:]]
    elif w[0] == "meshsquare":
        squares.append([int(x) for x in w[1:]])

b0 = bytearray(26739)
def put(offset, size, data):
    assert len(data) <= size, (offset, len(data), size)
    b0[offset:offset + len(data)] = data

# Mesh: one square per area, colour slots stored so that the loader's remap gives the area.
slot_of_area = {0: 2, 1: 4, 2: 3, 3: 1, 4: 0}
vertices, edges = [], []
for area, cx, cy, half in squares:
    base = len(vertices)
    vertices += [(cx - half, cy - half, 0), (cx + half, cy - half, 0), (cx + half, cy + half, 0), (cx - half, cy + half, 0)]
    edges += [4, slot_of_area[area]] + [base + i for k in range(4) for i in (k, (k + 1) % 4)]
edges.append(0)
put(0, 4252, be("h", [len(vertices)] + [c for v in vertices for c in v] + [len(edges)] + edges))

# Flipper quads: box (exclusive maximum), five points, kick curve scale; all in 1/256 px.
data = []
for u in range(12):
    if u in quads:
        pts, div = quads[u][:5], quads[u][5]
        xs, ys = [x for x, y in pts], [y for x, y in pts]
        data += [min(xs) << 8, min(ys) << 8, max(xs) + 1 << 8, max(ys) + 1 << 8]
        data += [c << 8 for p in pts for c in p] + [div]
    else:
        data += [0] * 15
put(4252, 720, be("i", data))

def path(points):
    loop = points * 2
    return be("h", [0, len(loop)] * 5 + [c for p in loop for c in p])
put(4972, 156, path(paths["snakepath"]))
put(5128, 156, path(paths["shippath"]))

# Collision model: vertices in 1/16 px, then 110 bodies of edge chains.
index, model = {}, []
for n in range(110):
    chains = bodies.get(n, [])
    model += [0, sum(len(pts) - 1 for flags, pts in chains)]
    for flags, pts in chains:
        for p in pts:
            index.setdefault(p, len(index))
        model += [len(pts) - 1, index[pts[0]]]
        for a, p in zip(pts, pts[1:]):
            assert (a[0] - p[0]) ** 2 + (a[1] - p[1]) ** 2 <= 180 ** 2, (n, a, p)
            model += [flags, index[p]]
coords = [c * 16 for p, n in sorted(index.items(), key=lambda item: item[1]) for c in p]
shorts = [len(index)] + coords + [110] + model
put(5284, 18272, be("h", [s - 65536 if s > 32767 else s for s in shorts]))

put(23556, 14, bytes(keygroups))
data = [0] * 10
for u in range(12):
    data += units.get(u, [0, 0, 1, 1, 250, 250, 0, 0, 8])
put(23570, 472, be("i", data))
put(24042, 19, bytes(19))
data = list(scenes)
for n in range(251):
    frame, x, y, transform, visible = objects.get(n, [-1, 0, 0, 0, 0])
    data += [frame, x, y, transform, visible]
put(24061, 2530, be("h", data))
put(26591, 20, be("h", areas))
data = []
for a in range(14):
    data += anims.get(a, [1 << 6 | 1, 1])
put(26611, 112, be("i", data))
put(26723, 16, be("b", kick))
write("b0", bytes(b0))

write("i", bytes(types) + be("h", ix) + be("i", lt))
print("packed: %d frames in %d slots, %d sounds, %d vertices, %d model shorts" % (len(frames), slot, player, len(index), len(shorts)))
