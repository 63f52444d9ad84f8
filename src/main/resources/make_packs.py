#!/usr/bin/env python3
"""Writes the five resource packs that Game.java loads, next to this script.

All art is a blank placeholder: every sprite module is a plain one-colour box and
every PNG a plain one-colour image, sized as the code draws them. The formats
follow Game.openPak, getText, loadSprite, loadCar/loadCarData, loadTrack and
loadSounds. Numbers are little-endian; rgb is three bytes R, G, B.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b"".join(struct.pack("<H", x & 0xFFFF) for x in v)
def s16(*v): return b"".join(struct.pack("<h", x) for x in v)
def rgb(c): return u8(c >> 16, c >> 8, c)


def pak(name, entries):
    """u16 N, N x u32 offsets from the data start, data. N = K + 1: the last
    offset is an end marker, since the size of entry i is offset[i+1] - offset[i]."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    data = u16(len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(w, h, c):
    """A plain w x h truecolour PNG of colour c (0xRRGGBB)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = (b"\0" + rgb(c) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- TEXT.pak
TEXT = {
    0: "Press any key", 1: "Ready to race", 3: "",
    4: "Quick race", 5: "Campaign", 133: "Practice", 6: "Options", 7: "How to play",
    8: "About", 9: "Exit", 10: "Sound", 11: "Units", 12: "Reset data",
    13: "Off", 14: "On", 15: "km/h", 16: "mph",
    21: "Back", 22: "Next", 23: "Yes", 24: "No", 25: "OK", 26: "Main menu", 28: "Continue",
    32: "Enable sound?", 33: "Are you sure?",
    36: "Well done!\nYou won every track of the campaign. All tracks are now open in quick race.",
    38: "Select track", 40: "Select car",
    65: "You lost", 129: "You won!",
    66: "Seaside", 67: "Hills", 68: "Canyon",
    72: "Compact", 73: "Hatch", 74: "Sedan", 75: "Coupe", 76: "Wagon",
    77: "Pickup", 78: "Roadster", 79: "Rally", 80: "Sports", 81: "Super",
    82: "Speed", 83: "Accel", 84: "Grip",
    99: "Results", 103: "Try again?", 107: "TIME", 108: "Lap", 110: "LAP",
    114: "Unlocked:", 115: "Price", 118: "1st", 119: "2nd", 120: "3rd", 121: "4th",
    126: "Resume", 127: "Restart", 141: "Loading",
}
PAGES = [  # text pages 0-5 are the help (main menu item 7), 6-15 the about/story pages
    "HOW TO PLAY\nRace two rivals over three laps. There is no throttle key: your speed follows the gear.",
    "KEYS\nLeft/Right or 4/6: steer\nDown or 8: brake\nUp/Down or 2/8: move in menus\nFire or 5: select",
    "SOFT KEYS\nLeft soft key: pause the race, or OK in menus.\nRight soft key: back.",
    "QUICK RACE\nPick a car and a track. Finish first with a car to unlock the car next to it.",
    "CAMPAIGN\nWin the three tracks in order. Each win opens the next track.\nPRACTICE\nDrive alone, no laps.",
    "TIPS\nStay on the road: the grass slows you down. Brake before the sharp bends.",
    "ABOUT\nA small racing game for a 128x128 screen.",
    "The art in this build is made of plain boxes that stand in for the pictures.",
    "THE STORY\nA young driver wants to be the champion of the coast roads.",
    "Three tracks wait: the seaside, the hills and the canyon.",
    "Two rivals race on each track. Only the fastest driver takes the cup.",
    "Every cup won brings a new car to the garage.",
    "Win all three tracks of the campaign to become the champion.",
    "Your progress and your records are saved on the phone.",
    "Thank you for playing!",
    "Good luck on the road.",
]


def strings(texts):
    return b"".join(t.encode("latin-1") + b"\0" for t in texts)


# ---------------------------------------------------------------- sprites
def c4(c):
    """0xRRGGBB -> opaque ARGB4444; index 0 of every palette stays transparent."""
    return 0xF000 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF)


def box(w, h, colour=1, clear_right=0):
    """A module: a w x h box of one palette index, optionally with a transparent
    column on the right (font glyphs, so that letters do not touch)."""
    row = [colour] * (w - clear_right) + [0] * clear_right
    return (w, h, row * h)


def rle(pixels):
    """Pixel format 10225: byte 128+n then a palette index repeats it n times."""
    out, i = bytearray(), 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < 127:
            n += 1
        out += u8(128 + n, pixels[i])
        i += n
    return bytes(out)


def sprite(modules, frames, anims, palettes):
    """modules: [(w, h, pixels)]; frames: [[(module, dx, dy)]] (part flags 0);
    anims: [[(frame, ticks)]] (ticks 0 = never advance); palettes: [[0xRRGGBB]]."""
    parts = [p for f in frames for p in f]
    firsts = [sum(len(f) for f in frames[:i]) for i in range(len(frames))]
    afirsts = [sum(len(a) for a in anims[:i]) for i in range(len(anims))]
    colours = max(len(p) for p in palettes) + 1
    out = u16(len(modules)) + b"".join(u8(w, h) for w, h, _ in modules)
    out += u16(len(parts)) + b"".join(u8(m, dx, dy, 0) for m, dx, dy in parts)
    out += u16(len(frames)) + u8(*[len(f) for f in frames]) + u16(*firsts)
    out += u16(sum(len(a) for a in anims)) + b"".join(u8(f, t, 0) for a in anims for f, t in a)
    out += u16(len(anims)) + u8(*[len(a) for a in anims]) + u16(*afirsts)
    out += u8(len(palettes), colours)
    for p in palettes:
        out += u16(0, *[c4(c) for c in p]) + u16(*[0] * (colours - 1 - len(p)))
    out += u16(10225)
    for w, h, pixels in modules:
        data = rle(pixels)
        out += u16(len(data)) + data
    return out


def single(n, module=0, dx=0, dy=0):
    """n frames of one part each, and one animation per frame."""
    return [[(module, dx, dy)] for _ in range(n)], [[(f, 0)] for f in range(n)]


CAR_COLOURS = [0xD02020, 0x2050D0, 0xE0C020, 0x20A040, 0xE0E0E0]  # one palette per pair of cars


def font():
    """Glyph 0 is shown for unmapped characters; codes 33..126 are glyphs 1..94.
    Module width is the advance; each glyph is one plain box."""
    modules = [box(6, 7, 1, 1), box(3, 7, 1, 1), box(3, 2, 1, 1), box(5, 2, 1, 1)]
    frames = [[(0, 0, 0)]]
    for ch in map(chr, range(33, 127)):
        if ch in ".,_":
            frames.append([(2, 0, 5)])
        elif ch == "-":
            frames.append([(3, 0, 3)])
        elif ch in "!'|:;`()[]{}":
            frames.append([(1, 0, 0)])
        else:
            frames.append([(0, 0, 0)])
    anims = [[(g, 0) for g in range(len(frames))]]
    charmap = bytes(c - 32 if 33 <= c <= 126 else 0 for c in range(256))
    return sprite(modules, frames, anims, [[0xFFFFFF], [0xFFE040]]), charmap


def road():
    """Slot 19: module 0 row 0 is the left half of the road's cross-section (the
    game mirrors it): shoulder, edge line, asphalt, centre line. One palette per
    track sky id."""
    row = [1] * 12 + [3] * 2 + [2] * 64 + [3] * 2
    pals = [[0xC8B078, 0x606068, 0xF0F0F0], [0x407030, 0x505050, 0xF0E040], [0xA05030, 0x707070, 0xF0F0F0]]
    return sprite([(len(row), 1, row)], [[(0, 0, 0)]], [[(0, 0)]], pals)


def cars():
    """Slot 3: 28 animations of one frame each (Racer asks for them by number);
    a frame leans its box by 1 px per step of 3 + leanDir for frames 0..6."""
    frames = [[(0, -12 + (f - 3 if f < 7 else 0), -14)] for f in range(28)]
    anims = [[(f, 0)] for f in range(28)]
    return sprite([box(24, 14)], frames, anims, [[c] for c in CAR_COLOURS])


def keymap():
    """|keyCode| -> key bit number; unmapped keys give bit 0 (0x1)."""
    keys = bytearray(58)
    for code, bit in {1: 1, 2: 2, 3: 3, 4: 4, 5: 7, 6: 9, 7: 8,  # arrows, fire, soft keys
                      50: 1, 56: 2, 52: 3, 54: 4, 53: 7, 42: 12, 35: 13}.items():  # 2 8 4 6 5 * #
        keys[code] = bit
    return bytes(keys)


def sprites():
    e = [None] * 21
    e[0] = road()
    e[1], e[10] = font()
    # 2: splash (slot 9), frame 0 centred at (64, 64)
    e[2] = sprite([box(80, 40)], [[(0, -40, -20)]], [[(0, 0)]], [[0x2060A0], [0x2060A0]])
    # 3: slot 1 (entities 7 and 9): four frames and animations of one small box
    e[3] = sprite([box(8, 6)], *single(4, 0, -4, -6), [[0xB0B0B0], [0x808080]])
    # 4: HUD digits (slot 2): frames 0-9 and 11-20 digit boxes, frame 10 the speed prefix
    frames = [[(0, 0, 0)]] * 10 + [[(1, 0, 0)]] + [[(0, 0, 0)]] * 10
    e[4] = sprite([box(5, 6), box(5, 7, 2)], frames, [[(0, 0)]], [[0xFFFFFF, 0xFFC000]] * 2)
    # 5: slot 17: module 0 the menu arrow, 1 the HUD speed gauge at (2,121), 2 the
    # status bar line at (0,117) (kept 2 high: it is drawn over the soft-key labels)
    e[5] = sprite([box(4, 7), box(60, 5, 2), box(128, 2, 3)],
                  [[(0, 1, -4)], [(0, -6, -4)]], [[(0, 3)], [(1, 3)]],
                  [[0xFFE040, 0x40C040, 0x4060A0]] * 2)
    e[6] = cars()
    # 7: slot 20: 0 results footer (0,100), 7-9 track length bars at (64,99),
    # 14 results header (0,0), 15-17 rank marks in the results table
    mods = [box(128, 12), box(8, 8), box(10, 4, 3), box(20, 4, 3), box(30, 4, 3),
            box(128, 14), box(16, 12, 4), box(16, 12, 5), box(16, 12, 6)]
    frames = [[(0, 0, 0)]] + [[(1, 0, 0)]] * 6 + [[(2, -5, 0)], [(3, -10, 0)], [(4, -15, 0)]]
    frames += [[(1, 0, 0)]] * 4 + [[(5, 0, 0)], [(6, 0, 0)], [(7, 0, 0)], [(8, 0, 0)]]
    e[7] = sprite(mods, frames, [[(f, 0)] for f in range(18)],
                  [[0x203060, 0x808080, 0xE0A020, 0xE0C020, 0xC0C0C0, 0xB07030]] * 2)
    # 8: countdown (slot 23), frames 0-5 centred at (65, 42)
    e[8] = sprite([box(16, 16, 1 + i) for i in range(6)], [[(i, -8, -8)] for i in range(6)],
                  [[(i, 0)] for i in range(6)],
                  [[0xE02020, 0xE02020, 0xE08020, 0xE08020, 0xE0E020, 0x20C020]] * 2)
    # 9: slot 24: 0 the menu header (-1,5) / (5,-3), 1 the title box at (0,40)
    e[9] = sprite([box(128, 22), box(128, 60, 2)], [[(0, 0, 0)], [(1, 0, 0)]], [[(0, 0)], [(1, 0)]],
                  [[0x203060, 0x304880]] * 2)
    e[11] = keymap()
    e[12] = b"\0\0\0\0"
    for t, (sky, ground, strip, road_c) in enumerate(TRACK_COLOURS):
        e[13 + t] = png(60, 30, road_c)    # track picture in the track menu, centred at (64,51)
        e[17 + t] = png(128, 32, strip)    # sky strip behind the road
    # 16: slot 21: the car picture for each of the 10 cars, at (58,22)
    e[16] = sprite([box(44, 24 + 4 * (i % 2), 1 + i // 2) for i in range(10)],
                   [[(i, -22, 0)] for i in range(10)], [[(i, 0)] for i in range(10)], [CAR_COLOURS] * 2)
    e[20] = png(4, 4, 0xE0C020)            # one rating point
    return e


# ---------------------------------------------------------------- CAR.pak
def car(i):
    """225 bytes: skip 2; 5 x s8 rates (<<7: brake, negative since updatePhysics
    adds it, acceleration, ...); 5 x u8 speeds (shown km/h; [1] is the cruise
    speed, [3] the top); 12 x u8 stats;
    ratings (s16, u8, u8, u8, s16, s16) read by loadCarData; zero padding."""
    cruise = 100 + 3 * i
    out = u8(i, 0)
    out += u8(-(60 + 5 * i), 40 + 5 * i, 10, 20, 30)
    out += u8(0, cruise, cruise + 8, cruise + 15, cruise + 20)
    out += u8(30 - i, 20, 9 + i // 2, 8 + i // 3, 100, 9, 9, 2, 3, 4, 8, 5)
    out += s16(1 + i) + u8(2 + i * 8 // 9, 0, 3 + i * 6 // 9) + s16(0, 0)
    return out + bytes(225 - len(out))


# ---------------------------------------------------------------- TRACK.pak
# per track: sky, ground, sky strip, track picture
TRACK_COLOURS = [(0x78B4FF, 0x3CA03C, 0x96C8FF, 0x3C8CC8),
                 (0xFFC88C, 0x5A8232, 0xC89678, 0x5A8232),
                 (0xAAD2E6, 0xBE7846, 0xA06450, 0xBE7846)]
HILL = [(1, 0, 4), (1, 0, 8), (1, 0, 4), (1, 0, 0), (1, 0, -4), (1, 0, -8), (1, 0, -4)]
# runs of (segments, curve, pitch); curve and pitch are stored divided by 4.
# Each track's curves add up to zero, so the curve push evens out over a lap.
LAYOUTS = [
    [(4, 0, 0), (3, 8, 0), (2, 0, 0), (3, -8, 0), (2, 0, 0)] + HILL + [(3, -4, 0), (3, 4, 0), (1, 0, 0)],
    [(3, 0, 0), (4, -8, 0), (2, 0, 0), (4, 8, 0)] + HILL
    + [(2, 4, 0), (2, -4, 0), (3, 12, 0), (3, -12, 0), (2, 0, 0)],
    [(2, 0, 0), (3, 12, 0), (1, 0, 0), (3, -12, 0), (2, 0, 0)] + HILL
    + [(4, -8, 0), (2, 0, 0), (4, 8, 0)] + HILL + [(1, 0, 0)],
]
LANES = [2, 3, 4]
# roadside: 0x2000|i object i on the right, 0x2800|i on the left; 0x5000 object type 0
SIGNS = [{2: 0x2000, 8: 0x2801, 14: 0x5000, 20: 0x2800, 25: 0x5800},
         {3: 0x2801, 10: 0x2000, 17: 0x5800, 24: 0x2001, 29: 0x5000},
         {1: 0x2000, 9: 0x2801, 16: 0x5000, 22: 0x2800, 30: 0x5800, 34: 0x2001}]
WALLS = [range(10, 14), range(12, 16), range(14, 18)]  # segments with walls on both sides (type bits 2-3)
AI = [(58, 68, 6, 0, 4), (60, 70, 6, 0, 4), (62, 72, 6, 0, 4)]  # min, max, random, slope, rank


def track(t):
    sky, ground, _, _ = TRACK_COLOURS[t]
    segs = [(c, p) for n, c, p in LAYOUTS[t] for _ in range(n)]
    out = u8(t) + rgb(sky) + rgb(ground)
    out += s16(700, 700, 0)                          # span (trackSpan 350), half width, unused
    out += u8(LANES[t], (1 << LANES[t]) - 1)         # lanes, lane flags
    out += s16(len(segs)) + b"".join(u8(c // 4, p // 4, 0x0C if i in WALLS[t] else 0) for i, (c, p) in enumerate(segs))
    out += b"".join(rgb(c) for c in (0x707070, 0x505050, 0x808080, 0x606060, 0xC0C0C0))  # tunnel
    out += s16(300, 60, 100, 150, 0, 0, 0)           # camera height, wall scales, sign distance
    out += s16(2) + rgb(0x2040C0) + s16(240, 200) + rgb(0xF0F0F0) + s16(60, 300)  # 2 roadside blocks
    out += s16(0)                                    # scenery
    # 1 object type, 2 parts: a colour and a rect. On track 1 the rect (part 1) stands on the road's
    # edge, 240 to 320 from the middle, and crashes a car that steers into it (bits 14-15: 1).
    out += s16(1) + u8(2) + s16(0x4001 if t == 0 else 0)
    out += u8(0, 0x90, 0x90, 0x90) + u8(1) + s16(*((480, 0, 160, 150) if t == 0 else (1000, 0, 100, 150)))
    out += s16(0)                                    # signs
    out += s16(*[SIGNS[t].get(i, 0) for i in range(len(segs))])
    out += u8(2) + u8(85) + s16(0) + u8(0, 1) + s16(2000) + u8(90) + s16(0) + u8(0, 1) + s16(3000)
    out += u8(3)                                     # levels (rows 1 and 2 carry the course table)
    for i in range(3):
        course = s16(0, 0, 120 if i == 1 else 100) if i in (1, 2) else bytes(6)
        out += u8(3) + course + u8(*AI[t]) + bytes(3) + s16(0, 0)
    return out + s16(0)                              # extras


# ---------------------------------------------------------------- SFX.pak
NOTES = {"-": 0, "C": 1, "C#": 2, "D": 3, "D#": 4, "E": 5, "F": 6, "F#": 7, "G": 8,
         "G#": 9, "A": 10, "A#": 11, "B": 12}
DURATION = {1: 0, 2: 1, 4: 2, 8: 3, 16: 4, 32: 5}


def tone(tune, scale=1, tempo=16):
    """Ringing-tone bytes as Sound(data, 1) takes them, from "C/8 E/8 ...".
    scale: 0..3 (A = 440, 880, 1760, 3520 Hz); tempo: the 5-bit bpm index (16 = 160 bpm)."""
    bits = []
    def put(v, n): bits.extend((v >> (n - 1 - k)) & 1 for k in range(n))
    notes = [n.split("/") for n in tune.split()]
    put(2, 8)                                        # two commands:
    put(0b0100101, 7); put(0, 1)                     # ringing tone programming (+ filler bit)
    put(0b0011101, 7); put(0b001, 3); put(0, 4)      # sound: basic song type, no title
    put(1, 8)                                        # one pattern
    put(0b000, 3); put(0, 2); put(0, 4); put(len(notes) + 3, 8)  # pattern A, no loop, instructions
    put(0b010, 3); put(scale, 2)                     # scale
    put(0b011, 3); put(0, 2)                         # natural style
    put(0b100, 3); put(tempo, 5)                     # tempo
    for name, length in notes:                       # notes: value, duration, no specifier
        put(0b001, 3); put(NOTES[name], 4); put(DURATION[int(length)], 3); put(0, 2)
    bits.extend([0] * (-len(bits) % 8))              # filler to a byte, then command end
    return bytes(int("".join(map(str, bits[k:k + 8])), 2) for k in range(0, len(bits), 8)) + b"\0"


SOUNDS = [("C/8 E/8 G/8 C/4 G/4", 1),                # 0 title
          ("G/8 A/8 B/8 G/4 B/2", 1),                # 1 win
          ("G/4 F/4 E/4 D/4 C/2", 1),                # 2 lose
          ("E/16", 2),                               # 3 confirm
          ("C/16 C#/16 C/16", 0),                    # 4 crash
          ("A/8", 1),                                # 5 countdown beep
          ("A/4", 2),                                # 6 countdown go
          ("C/16 E/16 G/8", 2)]                      # 7 start / lap


if __name__ == "__main__":
    pak("TEXT.pak", [strings(TEXT.get(i, "") for i in range(142)), strings(PAGES)])
    pak("SPRITE1.pak", sprites())
    pak("CAR.pak", [car(i) for i in range(10)])
    pak("TRACK.pak", [track(t) for t in range(3)])
    pak("SFX.pak", [tone(tune, scale) for tune, scale in SOUNDS])
    for name in ("TEXT.pak", "SPRITE1.pak", "CAR.pak", "TRACK.pak", "SFX.pak"):
        print(name, os.path.getsize(os.path.join(OUT, name)))
