#!/usr/bin/env python3
"""Writes the resource packs into src/main/resources/ (files 1, 2, 3, ... and EN).

Python 3 standard library only. Run from anywhere: python3 tools/packs.py
Each pack has its own function (pack_1, pack_2, ...) returning its list of entries; the level
packs /9../16 (levels 1..8) are drawn as text in LEVELS below.

Pack file (one segment): u16 entry count, u16 segment count (1), u16 first entry (0),
u32 LE absolute offset of each entry plus the end offset, then the entries. A non-empty entry
starts with a flag byte: 0 = raw, 127 = LZMA-alone (13-byte header holding the real size).

Sprite entry (read by Sprite2's constructor; little-endian):
  u8 image count, per image u16 length + PNG bytes (extra images = palettes, same layout);
  then s16 values: frame count; per frame sx, sy, w, h (box in the PNG), x, y (top-left
  relative to the draw point), n, n rects of x, y, w, h; sequence count; per sequence step
  count and per step frame id, duration (x 40 ms, 0 holds).
Art is placeholder: flat rectangles, one colour per sprite, shaded per frame.
"""
import lzma
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
TOOLS = os.path.join(ROOT, 'tools')
RAW, LZMA = 0, 127


# ---- containers ----

def lzma_alone(data):
    packed = bytearray(lzma.compress(data, format=lzma.FORMAT_ALONE))
    packed[5:13] = struct.pack('<Q', len(data))  # the reader needs the real size
    return bytes(packed)


def write_pack(name, entries):
    """entries: bytes (raw), (LZMA, bytes), or b'' for an empty entry."""
    bodies = []
    for e in entries:
        flag, data = e if isinstance(e, tuple) else (RAW, e)
        if not data:
            bodies.append(b'')
        else:
            bodies.append(bytes([flag]) + (lzma_alone(data) if flag == LZMA else data))
    offset = 6 + 4 * (len(bodies) + 1)
    head = struct.pack('<HHH', len(bodies), 1, 0)
    for b in bodies:
        head += struct.pack('<I', offset)
        offset += len(b)
    head += struct.pack('<I', offset)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(head + b''.join(bodies))


def short_array(values):
    """GameCanvas.readObject short[] of s16 values (header 0x11, or 0x19 with a u16 length)."""
    n = len(values)
    head = bytes([0x11, n]) if n < 256 else bytes([0x19]) + struct.pack('<H', n)
    return head + b''.join(struct.pack('<h', v) for v in values)


# ---- images ----

def png(w, h, rgba):
    """rgba: bytearray of w*h*4 bytes. Returns an RGBA PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgba[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def shade(rgb, k):
    """Colour rgb made lighter or darker by step k (frames of one sprite differ a little)."""
    f = 1.0 + 0.12 * ((k % 5) - 2)
    return tuple(max(0, min(255, int(c * f))) for c in rgb)


def sprite(boxes, sequences, rgb=None, glyphs=None, palettes=None):
    """boxes: per frame (w, h, x, y). Frames are packed on shelves at most 256 px wide and
    painted as flat rectangles with a darker outline, or from glyphs (per frame a list of
    rows of 0/1, drawn in each palette colour on a clear ground)."""
    places, sx, sy, shelf, width = [], 0, 0, 0, 1
    for w, h, _, _ in boxes:
        if sx + w > 256:
            sx, sy, shelf = 0, sy + shelf, 0
        places.append((sx, sy))
        sx, shelf, width = sx + w, max(shelf, h), max(width, sx + w)
    height = max(1, sy + shelf)
    images = []
    for colour in (palettes or [rgb]):
        pix = bytearray(width * height * 4)
        for i, ((w, h, _, _), (px, py)) in enumerate(zip(boxes, places)):
            for y in range(h):
                for x in range(w):
                    if glyphs:
                        on = y < len(glyphs[i]) and x < len(glyphs[i][y]) and glyphs[i][y][x]
                        c = colour + (255,) if on else (0, 0, 0, 0)
                    else:
                        edge = x in (0, w - 1) or y in (0, h - 1)
                        c = shade(colour, i) + (255,)
                        if edge:
                            c = tuple(v // 2 for v in c[:3]) + (255,)
                    o = ((py + y) * width + px + x) * 4
                    pix[o:o + 4] = bytes(c)
        images.append(png(width, height, pix))
    out = bytes([len(images)])
    for p in images:
        out += struct.pack('<H', len(p)) + p
    vals = [len(boxes)]
    for (w, h, x, y), (px, py) in zip(boxes, places):
        vals += [px, py, w, h, x, y, 0]
    vals.append(len(sequences))
    for seq in sequences:
        vals.append(len(seq))
        for frame, duration in seq:
            vals += [frame, duration]
    return out + b''.join(struct.pack('<h', v) for v in vals)


def centred(n, w, h):
    return [(w, h, -(w // 2), -(h // 2))] * n


def simple_sequences(count, frames, steps=2, duration=3):
    """Sequence s shows frames s, s+1, ... (mod frames)."""
    return [[((s + k) % frames, duration) for k in range(steps)] for s in range(count)]


# ---- font ----

# 5x7 glyphs for chars 32..126, rows of five bits (bit 4 = left column) as hex; g j p q y
# have an eighth row (descender).
GLYPHS = """
00000000000000 04040404040004 0A0A0A00000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303
0C12140815120D 04040800000000 02040808080402 08040202020408 0004150E150400 0004041F040400
000000000C0408 0000001F000000 00000000000C0C 00010204081000 0E11131519110E 040C040404040E
0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808
0E11110E11110E 0E11110F01020C 000C0C000C0C00 000C0C000C0408 02040810080402 00001F001F0000
08040201020408 0E110102040004 0E11010D15150E 0E1111111F1111 1E11111E11111E 0E11101010110E
1C12111111121C 1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111 0E04040404040E
0702020202120C 11121418141211 1010101010101F 111B1515111111 11111915131111 0E11111111110E
1E11111E101010 0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 1111111111110E
11111111110A04 1111111515150A 11110A040A1111 1111110A040404 1F01020408101F 0E08080808080E
00100804020100 0E02020202020E 040A1100000000 0000000000001F 08040200000000 00000E010F110F
1010161911111E 00000E1010110E 01010D1311110F 00000E111F100E 0609081C080808 00000F11110F010E
10101619111111 04000C0404040E 020006020202120C 10101214181412 0C04040404040E 00001A15151111
00001619111111 00000E1111110E 00001E11111E1010 00000F11110F0101 00001619101010 00000E100E011E
08081C08080906 0000111111130D 00001111110A04 0000111115150A 0000110A040A11 00001111110F010E
00001F0204081F 02040408040402 04040404040404 08040402040408 00000815020000
""".split()
EXTRA_GLYPHS = {0xA9: '0E111D191D110E', 0xAE: '0E1D1B1D1B110E'}  # (c) and (R)
GLYPH_HEIGHT, LINE_GAP = 8, 2
FONT_COLOURS = [(255, 255, 255), (255, 224, 128), (176, 200, 224), (128, 128, 128),
                (128, 255, 128), (255, 160, 64)]  # font frames (palettes) 0..5


def font():
    """Returns (sprite entry, setData table). Table: glyph height, line gap, then the glyph
    frame of each char from 32 on (-1: none). Glyphs are proportional, one clear column after."""
    codes = {32 + i: g for i, g in enumerate(GLYPHS)}
    codes.update(EXTRA_GLYPHS)
    boxes, rows, table = [], [], [GLYPH_HEIGHT, LINE_GAP] + [-1] * (max(codes) - 31)
    for code in sorted(codes):
        bits = [int(codes[code][k:k + 2], 16) for k in range(0, len(codes[code]), 2)]
        cols = [c for c in range(5) if any(b & (16 >> c) for b in bits)]
        left, w = (cols[0], cols[-1] - cols[0] + 2) if cols else (0, 3)
        rows.append([[1 if b & (16 >> (left + x)) else 0 for x in range(w)] for b in bits])
        table[2 + code - 32] = len(boxes)
        boxes.append((w, GLYPH_HEIGHT, 0, 0))
    return sprite(boxes, [], glyphs=rows, palettes=FONT_COLOURS), table


# ---- sounds ----

NOTES = {'P': 0, 'C': 1, 'C#': 2, 'D': 3, 'D#': 4, 'E': 5, 'F': 6, 'F#': 7, 'G': 8, 'G#': 9,
         'A': 10, 'A#': 11, 'B': 12}
DURATIONS = {1: 0, 2: 1, 4: 2, 8: 3, 16: 4, 32: 5}
# Sound ids 0..36: 0 menu, 1 results, 2 death, 3..5 level music, the rest effects.
# Text: T<tempo index 0..31> then notes NAME[octave 1..4]:length, P = pause.
MELODY = 'C2:8 E2:8 G2:8 C3:4 G2:8 E2:8 G2:4 F2:8 A2:8 C3:8 F3:4 C3:8 A2:8 C3:2'
SOUNDS = [
    'T12 ' + MELODY, 'T14 C2:8 E2:8 G2:8 C3:2', 'T10 G2:8 F#2:8 F2:8 E2:2',
    'T13 A1:8 C2:8 E2:8 A2:8 G2:8 E2:8 D2:8 E2:4 P:8 A1:8 C2:8 E2:4 D2:8 C2:8 B1:4',
    'T15 E2:8 E2:8 G2:8 E2:8 D2:8 C2:8 D2:4 E2:8 G2:8 A2:8 G2:8 E2:4 D2:4',
    'T11 D2:4 F2:8 A2:8 D3:4 C3:8 A2:8 G2:4 F2:8 E2:8 D2:2',
    'T28 A3:32 E3:32', 'T26 C3:16 G3:16', 'T26 G3:16 C3:16', 'T24 E2:16 G2:16',
    'T24 C3:32 E3:32 G3:32', 'T22 C1:16 P:32 C1:16', 'T26 E3:32', 'T26 G3:32', 'T26 B3:32',
    'T22 D1:16 C1:16', 'T22 E1:16 D1:16', 'T28 C3:32 E3:32 G3:32 C4:32', 'T24 E2:16 A2:16',
    'T26 D3:32', 'T26 F3:32', 'T22 C3:16 E3:16 G3:16', 'T26 A2:32', 'T28 E3:32 C3:32',
    'T28 C3:32 E3:32', 'T22 G1:16 C1:16', 'T26 F2:32 A2:32', 'T26 D2:32 F2:32',
    'T24 C2:16 C3:16', 'T24 G2:16 D3:16', 'T26 B2:32 D3:32', 'T22 C1:32', 'T26 A3:32 A3:32',
    'T24 F3:16 D3:16', 'T24 G3:16 E3:16', 'T24 A3:16 F3:16', 'T22 D1:32 C1:32',
]


def tone(text):
    """Nokia ringing-tone bytes (Sound.FORMAT_TONE): one basic song, one pattern."""
    bits = []

    def put(value, n):
        bits.extend((value >> i) & 1 for i in range(n - 1, -1, -1))
    words = text.split()
    notes = [w.split(':') for w in words[1:]]
    instructions = [(0b100, 5, int(words[0][1:])), (0b101, 4, 12)]  # tempo, volume
    scale = None
    for name, length in notes:
        if name != 'P' and int(name[-1]) - 1 != scale:
            scale = int(name[-1]) - 1
            instructions.append((0b010, 2, scale))
        value = NOTES[name if name == 'P' else name[:-1]]
        instructions.append((0b001, 9, (value << 5) | (DURATIONS[int(length)] << 2)))
    put(2, 8)                                # two commands
    put(0b0100101, 7)                        # ringing-tone programming
    put(0, 1)                                # filler
    put(0b0011101, 7)                        # sound
    put(0b001, 3)                            # basic song
    put(0, 4)                                # no title
    put(1, 8)                                # one pattern
    put(0, 3), put(0, 2), put(0, 4)          # pattern header, part A, no loop
    put(len(instructions), 8)
    for kind, n, value in instructions:
        put(kind, 3)
        put(value, n)
    while len(bits) % 8:
        put(0, 1)
    put(0, 8)                                # command end
    return bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


# ---- strings ----

def strings():
    """tools/strings.txt: id<TAB>text, '\\n' for a line break. Returns the /EN table."""
    texts = {}
    with open(os.path.join(TOOLS, 'strings.txt'), encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.startswith('#'):
                key, text = line.rstrip('\n').split('\t', 1)
                texts[int(key)] = text.replace('\\n', '\n')
    count = max(texts) + 1
    missing = [i for i in range(count) if not texts.get(i)]
    if missing:
        raise SystemExit('strings.txt: empty or missing ids %s (they would read as null)' % missing)
    data, ends = b'', []
    for i in range(count):
        data += texts[i].encode('utf-8')
        ends.append(len(data))
    return struct.pack('<i', count) + b''.join(struct.pack('<i', e) for e in ends) + data


# ---- packs ----

def pack_1():
    """Font: e0 glyph sprite with palettes 0..5, e1 its setData table."""
    entry, table = font()
    return [entry, short_array(table)]


def pack_2():
    """Sounds: entry i = tone data of sound id i (0..36)."""
    return [tone(s) for s in SOUNDS]


def pack_3():
    """e0 splash sprite (frame 0 drawn centred at 64, 64), e1 logo PNG beside menu row 47."""
    logo = bytearray(bytes((80, 200, 255, 255)) * (12 * 10))
    return [sprite(centred(1, 96, 48), [], (40, 90, 160)), png(12, 10, logo)]


def pack_4():
    """e0 shots and blasts (shots()).
    e1 HUD: 0 ammo icon, 1 timer icon, 2..11 digits 0..9, 12..13 gauge (drawn turned by 3).
    e2 animated objects: 66 frames, sequences 0..31."""
    boxes = [(12, 12, 2, 2), (10, 12, -12, 3)] + [(5, 7, 0, 0)] * 10 + [(47, 7, 16, 3)] * 2
    art = [solid(12, 12), outline(10, 12)]
    for g in GLYPHS[16:26]:
        art.append([[1 if int(g[k:k + 2], 16) & (16 >> x) else 0 for x in range(5)]
                    for k in range(0, 14, 2)])
    art += [outline(47, 7), solid(47, 7)]
    return [shots(),
            sprite(boxes, [], glyphs=art, palettes=[(120, 230, 120)]),
            sprite(centred(66, 12, 12), simple_sequences(32, 66), (200, 120, 40))]


def shots():
    """Shots and blasts: frames 0..5 shots 6x4, 6..9 blasts 12x12; blast sequences 0..2."""
    boxes = [(6, 4, -3, -2)] * 6 + [(12, 12, -6, -6)] * 4
    blasts = [[(6, 2), (7, 2), (8, 2)], [(7, 2), (8, 2), (9, 2)], [(6, 2), (8, 2), (9, 2)]]
    return sprite(boxes, blasts, (255, 230, 90))


def solid(w, h):
    return [[1] * w for _ in range(h)]


def outline(w, h):
    return [[1 if x in (0, w - 1) or y in (0, h - 1) else 0 for x in range(w)] for y in range(h)]


def pack_5():
    """e0 title/menu background (centred), e1 text box (0-3 corners, 4-7 edges, 8 results
    panel), e2 spare, e3 soft-key icons 0..7 (square, top-left at the draw point), e4 (use
    not visible; the merged code takes it for the shots and blasts) = shots()."""
    box = [(6, 6, -6, -6), (6, 6, 0, -6), (6, 6, 0, 0), (6, 6, -6, 0),
           (8, 6, 0, 0), (8, 6, 0, -6), (6, 8, 0, 0), (6, 8, -6, 0), (128, 92, 0, 0)]
    return [sprite(centred(1, 128, 128), [], (30, 40, 70)),
            sprite(box, [], (110, 150, 190)),
            sprite(centred(1, 8, 8), [], (128, 128, 128)),
            sprite([(10, 10, 0, 0)] * 8, [], (230, 230, 120)),
            shots()]


def pack_6():
    """Actors, slots 0..18: 8 frames of 16x24 centred (as tall as the players, whose shots fly at
    chest height), sequences 0..7."""
    colours = [((s * 97) % 200 + 40, (s * 57) % 200 + 40, (s * 151) % 200 + 40) for s in range(19)]
    return [sprite(centred(8, 16, 24), simple_sequences(8, 8), c) for c in colours]


def pack_7():
    """Players: e0 second character, e1 first. 26 frames of 14x24 centred, 13 sequences
    (12 is the start one); seq 2 holds frames 10, 12, 13 and seq 9 frames 0, 15, 17, which
    the landing and shooting code waits for."""
    seqs = simple_sequences(13, 26)
    seqs[2] = [(10, 3), (12, 3), (13, 3)]
    seqs[4] = [(8, 3), (9, 3), (11, 3)]
    seqs[9] = [(0, 3), (15, 3), (17, 3)]
    return [sprite(centred(26, 14, 24), seqs, (220, 90, 90)),
            sprite(centred(26, 14, 24), seqs, (90, 160, 230))]


TILE_COUNT = 128


def pack_8():
    """Map tile set: TILE_COUNT tiles of 12x12, top-left at the draw point."""
    return [sprite([(12, 12, 0, 0)] * TILE_COUNT, [], (120, 110, 90))]


# ---- levels ----

# Level L is pack /(9 + L - 1): e0 u16 W, u16 H; e1 u16 picture tile per cell (0xFFFF none);
# e2 code byte per cell (0xFF none; values are GameCanvas's static tile codes); e3 script.
# Maps: one character per cell, all rows the same width; rows left out at the top are empty.
# Actors stand in the row above the floor; the code drops walkers onto the ground below.
CELLS = {  # char: (code, picture tile id)
    '.': (255, None),
    '#': (0, None),     # ground (players, walkers); picture 1..5 on top, 6..10 below
    '=': (2, 11),       # ledge (walkers and players stand on it)
    '+': (255, 20),     # background picture, no code
    '@': (12, None),    # codeSpawn1: player 1
    '2': (13, None),    # codeSpawn2: player 2 (loads /7 e0)
    'M': (20, None),    # codePlayer2First: player 2 is the one played first
    'e': (32, None),    # enemyTile: walker, kind 0
    'w': (37, None),    # enemyTile2: walker, kind 28
    'o': (35, None),    # itemTile: pickup, kind 19 (a throw each, player 1 only)
    'z': (33, None),    # zoneTile: zone, kind 3
    '*': (27, None),    # animatedTile: animated object (/4 e2 sequence 30)
    'X': (24, None),    # portalTile: exit, kind 16; touch it twice to end the level
    'D': (34, None),    # doorTile: door, kind 15; player 2 opens it (left soft key)
    'x': (6, None),     # codeExit: where level 4's exit appears when its boss falls
    'A': (14, None),    # codeGateCell: level 4 gate, turns to barrier when the door opens
    'B': (15, None),    # codeOpenCell: level 4 boss (kind 18), camera goal after the door
    'I': (16, None),    # codeSolidCell: level 4, made solid when the boss falls (limits as B)
    'S': (31, None),    # sawTile: spawns nothing
}


def anim(ident, x, y, seq, label=255, dy=0):
    """Script 104: object on /4 e2 sequence seq at pixel x, y; label = string 105 + label."""
    return struct.pack('<BHHHBBBBbbB', 104, ident, x, y, 0, seq, 1, label, 0, dy, 0)


def trigger(ident, x, w, h, on, off=0):
    """Script 103: box x, 0, w, h; entering it switches event on on and off off."""
    return struct.pack('<BHHHHHBHH', 103, ident, x, 0, w, h, 1, on, off)


def text_event(ident, string):
    """Script 105: event showing string `string` when a 103 box switches it on."""
    return struct.pack('<BHB', 105, ident, string)


LEVELS = [
    (11, """
...........................====.........
............====........................
........................................
..@...o.......e...o...S...e...o.......X.
########################################
########################################
""", trigger(2, 120, 12, 108, 1) + text_event(1, 61)),  # "Something moved up ahead."
    (12, """
++++++++++++++++++++++++++++++++++++++++++++
++++++++++++++++++++++++++++++++++++++++++++
.........+++.............+++..........+++...
............................................
............................................
............................................
...............====.............====........
............................................
............................................
..@...o......e.......o....e........o..e...X.
############################################
############################################
""", b''),
    (12, """
.............*...................*..............
................................................
..........=====...........======................
................................................
........................=====...................
................................................
..@....o.....e.....z.....o....e......o...e....X.
################################################
################################################
""", b''),
    # Player 2 (played first) walks to the door D at the right edge and opens it; the gate A
    # closes and player 1 throws the pickups at the boss B (dropped onto the floor). The exit
    # appears at x, beside the door, where player 2 stands. B must stay in rows 0..1 and left
    # of column len(A tiles): the boss-death code indexes the A list with B's cell.
    (11, """
M..B................................
....................................
....................................
....................................
....................................
................A...................
................A...................
.....====.......A...................
......ooo...@...A..2..............xD
####################################
####################################
""", anim(1, 36, 100, 8) + anim(2, 420, 84, 0, 1, -12)),  # 8: goes when the boss falls
    (11, """
.......====..............=====..............====....
....................................................
....................................................
..@....o.....e.......e.......o.....e.......e....o.X.
####################################################
####################################################
""", b''),
    (12, """
.........................*.............*................
...........======...............======..................
........................................................
...................=====......................=====.....
........................................................
..@....o....e.....w.....z....o.....e.....w....e....o..X.
########################################################
########################################################
""", b''),
    (11, """
....*.........*.........*.........*.........*.........*.
........................................................
..........====..............====..............====......
........................................................
..@...o....e.....o....e.....w....e....o.....e.....w...X.
########################################################
########################################################
""", b''),
    # 150 s to down 12 walkers: the 4 here, then 10 more that drop in at x 0 or 310, y 259
    # (so the floor is row 22 and the map 26 wide). No exit: the 12th kill ends the level.
    (24, """
............*.............
......====........====....
..........................
..........................
.oeoo.oeoo.o@.oo.oeoo.oeo.
##########################
##########################
""", anim(1, 150, 198, 11)),  # sequence 11: goes at the first kill
]


def level(height, text, script):
    rows = text.strip('\n').split('\n')
    width = len(rows[0])
    rows = ['.' * width] * (height - len(rows)) + rows
    assert all(len(r) == width for r in rows) and 11 <= width <= 127 and 11 <= height <= 127
    assert ''.join(rows).count('@') == 1
    pic, code = [], bytearray()
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            value, tile = CELLS[c]
            if c == '#':
                tile = (1 if y == 0 or rows[y - 1][x] != '#' else 6) + x % 5
            code.append(value)
            pic.append(0xFFFF if tile is None else tile)
    return [struct.pack('<HH', width, height), struct.pack('<%dH' % len(pic), *pic),
            bytes(code), script]


def pack_en():
    """String table from tools/strings.txt, LZMA-packed."""
    return [(LZMA, strings())]


PACKS = [('1', pack_1), ('2', pack_2), ('3', pack_3), ('4', pack_4), ('5', pack_5),
         ('6', pack_6), ('7', pack_7), ('8', pack_8), ('EN', pack_en)]
PACKS += [(str(9 + i), lambda lv=lv: level(*lv)) for i, lv in enumerate(LEVELS)]


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, make in PACKS:
        write_pack(name, make())


if __name__ == '__main__':
    main()
