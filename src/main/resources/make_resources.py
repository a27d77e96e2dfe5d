#!/usr/bin/env python3
"""Writes the game's resources into this folder: the English strings (en.bin), the trigonometry
tables (math.bin), the course bay (bay.bin, tiles.bin, bay01_data.bin ... bay18_data.bin), the
placeholder images with their frame tables (*.png, *.spr) and the silent sounds (*.wav).
Run it from anywhere: python3 make_resources.py"""
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- strings, read with readUTF
STRINGS = {
    0: "Fairway Works presents", 1: "Bay Links Golf", 2: "English", 3: "Français",
    4: "Deutsch", 5: "Italiano", 6: "Español", 7: "Loading", 8: "", 9: "Select",
    11: "Continue", 12: "Back", 13: "Menu", 15: "Exit", 16: "Yes", 17: "No", 18: "Play",
    19: "Swing", 20: "Aim", 21: "Resume round", 22: "Quick round", 23: "Tournament",
    24: "Golfer", 25: "Course", 26: "Difficulty", 27: "Holes", 29: "Characters",
    30: "Custom round", 31: "Online", 36: "Options", 37: "Help", 38: "Controls", 39: "Aiming",
    40: "Swing", 41: "Spin", 42: "Putting", 43: "Quit round", 44: "Exit", 45: "Sound",
    46: "Vibration", 47: "Language", 48: "Reset records", 49: "Records", 50: "About",
    51: "Paused", 52: "Resume", 55: "More games", 56: "Info", 57: "Tile Tumble",
    58: "Castle Quest", 59: "Turbo Streets", 60: "Subscription",
    62: "Get this game from the shop?",
    63: "Stack the falling tiles into full lines.",
    64: "Explore the castle and find its treasure.",
    65: "Race through the city at full speed.",
    66: "Bay Links Golf|Version %||A round of golf on the bay course.",
    67: "Arrows or 2, 4, 6, 8 move. 5 selects and swings. The left soft key does what is "
        "written bottom left; the right soft key opens the menu.",
    68: "Left and right turn the aim. Up and down set the length and the club follows it. The "
        "minimap shows the line to the target.",
    69: "Hold 5 to fill the power bar and let go at the grey mark. Held too long at full power, "
        "the shot gets weaker.",
    70: "While the ball flies, steer the spin marker with the arrows or 1, 3, 7, 9; 0 centres "
        "it. Spin pushes the ball when it lands.",
    71: "Turn the putt with left and right, set its length with up and down, then hold 5 and "
        "let go at 70%. The green's slope moves the ball.",
    72: "Quit the game?", 73: "Leave this round? It stays saved.", 74: "Erase all records?",
    76: "Enable sound?", 77: "Find more games in your phone's shop.",
    78: "You won the tournament!", 79: "You did not win this time.", 81: "Game over!",
    82: "Easy, medium or hard: harder play has more wind, a steeper green and better "
        "opponents.",
    83: "Holes played: ", 84: "18-hole rounds: ", 85: "Best 18: ", 86: "Average 18: ",
    87: "9-hole rounds: ", 88: "Best 9: ", 89: "Average 9: ", 90: "Longest drive: ",
    91: "Fairways hit: ", 92: "Longest putt: ", 93: "Putts holed: ", 94: "Birdies: ",
    95: "Eagles: ", 96: "Albatrosses: ", 97: "Holes in one: ", 98: "Tournaments: ",
    99: "Wins: ",
    100: "Out of bounds!|Stroke %", 101: "Water!|Stroke %", 102: "Hole % Par %|%|Stroke %",
    103: "", 104: "Too many strokes!", 106: "Easy", 107: "Medium", 108: "Hard",
    109: "18 holes", 110: "Front nine", 111: "Back nine", 112: "Hole ", 113: "mph",
    114: "yd", 115: "ft", 116: "in",
    117: "Driver", 118: "3 Wood", 119: "5 Wood", 120: "3 Iron", 121: "4 Iron", 122: "5 Iron",
    123: "6 Iron", 124: "7 Iron", 125: "8 Iron", 126: "9 Iron", 127: "P Wedge",
    128: "G Wedge", 129: "S Wedge", 130: "Putter", 131: "Bay Links", 132: "Hole in one",
    133: "Albatross", 134: "Eagle", 135: "Birdie", 136: "Par", 137: "Bogey",
    138: "Double bogey", 139: "Triple bogey", 140: "Par +%", 141: "Par %", 142: "Player",
    143: "Pos", 144: "Score", 145: "Alex", 146: "Alex", 147: "Sam", 148: "Kim", 149: "Lee",
    150: "Max", 151: "Press 5 to play", 152: "Hold 5, let go at the mark", 153: "Skip",
    154: "Overwrite the saved round?",
}


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


write("en.bin", b"".join(utf(STRINGS.get(i, "")) for i in range(155)))

# ---------------------------------------------------------------- sine and tangent, 256 steps a turn
def clamp16(v):
    return max(-32768, min(32767, v))


sines = [round(math.sin(2 * math.pi * i / 256) * 256) for i in range(256)]
tangents = [clamp16(round(math.tan(2 * math.pi * i / 256) * 256)) if i % 128 != 64 else 32767
            for i in range(256)]
write("math.bin", struct.pack(">h", 256) + struct.pack(">256h", *sines)
      + struct.pack(">256h", *tangents))

# ---------------------------------------------------------------- the course
CELL = 16               # map pixels a cell
COLS = 40
MAX_ROWS = 64           # the minimap, a pixel a cell, ends above the aiming view's lower bar
PX_PER_YARD = 256 / 364 * 3     # a map pixel is 364 world units, 256 of them a foot
FAIRWAY, GREEN, SAND, ROUGH, WATER, OOB = range(6)
# par, length in yards from the back tee, bend of the fairway (map pixels, + right of the line
# from the tee), side of the green from the tee (a hole too long for MAX_ROWS runs across),
# water (0 none, 1 before the green, 2 beside the fairway), bunkers beside the green
HOLES = [
    (4, 380, 40, -30, 0, 1), (4, 410, -50, 20, 2, 0), (3, 165, 0, 20, 1, 1),
    (5, 495, 60, -40, 2, 1), (4, 360, -30, 40, 0, 1), (4, 425, 50, 0, 1, 0),
    (3, 190, 0, -30, 0, 1), (4, 395, -60, -20, 2, 1), (5, 500, -40, 50, 1, 1),
    (4, 370, 30, 30, 0, 1), (3, 155, 0, 10, 1, 0), (5, 485, 50, 30, 0, 1),
    (4, 400, -40, -40, 2, 1), (4, 350, 20, 50, 0, 0), (3, 180, 0, -20, 2, 1),
    (4, 415, -50, 30, 1, 1), (4, 385, 40, -50, 0, 1), (5, 490, -60, 0, 2, 1),
]


def seg_dist(px, py, a, b):
    ax, ay = a
    bx, by = b
    dx, dy = bx - ax, by - ay
    t = ((px - ax) * dx + (py - ay) * dy) / float(dx * dx + dy * dy or 1)
    t = max(0.0, min(1.0, t))
    return math.hypot(px - (ax + t * dx), py - (ay + t * dy))


def point_on(path, fraction):
    """The point fraction of the way along the polyline."""
    lengths = [math.hypot(b[0] - a[0], b[1] - a[1]) for a, b in zip(path, path[1:])]
    left = fraction * sum(lengths)
    for (a, b), n in zip(zip(path, path[1:]), lengths):
        if left <= n:
            return (a[0] + (b[0] - a[0]) * left / n, a[1] + (b[1] - a[1]) * left / n)
        left -= n
    return path[-1]


maps = []
pars = []
for number, (par, yards, bend, green_x, water, bunkers) in enumerate(HOLES, 1):
    pars.append(par)
    length = yards * PX_PER_YARD
    rise = min(math.sqrt(length ** 2 - green_x ** 2), MAX_ROWS * CELL - 96)
    across = math.copysign(math.sqrt(max(length ** 2 - rise ** 2, 0)), green_x or 1)
    rows = int(math.ceil((rise + 96) / CELL))
    mid = COLS * CELL // 2
    tee = (mid - across / 2, rows * CELL - 48)
    hole = (mid + across / 2, tee[1] - rise)
    corner = (tee[0] + across * 0.55 + bend * rise / length,
              tee[1] - rise * 0.55 + bend * across / length)
    path = [tee, corner, hole] if par > 3 else [tee, hole]
    ponds = []
    if water == 1:
        ponds.append((point_on(path, 0.8 if par == 3 else 0.85), 22))
    elif water == 2:
        c = point_on(path, 0.45)
        ponds.append(((c[0] - 60 if bend > 0 else c[0] + 60, c[1]), 26))
    sands = [((hole[0] + 34, hole[1] + 8), 16), ((hole[0] - 30, hole[1] + 20), 14)][:bunkers * 2]
    cells = bytearray()
    for r in range(rows):
        for c in range(COLS):
            x, y = c * CELL + CELL / 2, r * CELL + CELL / 2
            d = min(seg_dist(x, y, a, b) for a, b in zip(path, path[1:]))
            if c < 2 or c >= COLS - 2:
                kind = OOB
            elif math.hypot(x - hole[0], y - hole[1]) < 28:
                kind = GREEN
            elif any(math.hypot(x - p[0], y - p[1]) < rad for p, rad in ponds):
                kind = WATER
            elif any(math.hypot(x - p[0], y - p[1]) < rad for p, rad in sands):
                kind = SAND
            elif d < 24 and (par > 3 or math.hypot(x - tee[0], y - tee[1]) < 24):
                kind = FAIRWAY
            else:
                kind = ROUGH
            cells += bytes((kind, 0))      # rotation << 4 | type, height
    maps.append(bytes((0, 0, CELL)) + struct.pack(">hh", COLS, rows) + bytes(cells))
    # records: the hole (its type the slope heading on the green), the tees for difficulty 0-2,
    # trees, then the waypoints from the tee to the green
    records = [(hole[0], hole[1], (number * 37) % 256)]
    for fraction in (0.08, 0.04, 0.0):
        p = point_on(path, fraction)
        records.append((p[0], p[1], 0))
    for i, f in enumerate(x / 10.0 for x in range(1, 9)):
        p = point_on(path, f)
        side = 70 if i % 2 else -70
        tx = min(max(p[0] + side, 3 * CELL), (COLS - 3) * CELL)
        records.append((tx, p[1], i % 5))
    steps = max(2, int(length / 150))
    for i in range(1, steps):
        p = point_on(path, i / float(steps))
        records.append((p[0], p[1], 5))
    data = struct.pack(">h", len(records))
    for x, y, kind in records:
        data += struct.pack(">hhB", int(round(x)), int(round(y)), kind)
    write("bay%02d_data.bin" % number, data)

write("bay.bin", struct.pack(">h", 18) + bytes(pars))
table = 2 + 4 * (len(maps) + 1)
offsets = []
for m in maps:
    offsets.append(table)
    table += len(m)
offsets.append(table)
write("tiles.bin", struct.pack(">h", len(maps)) + struct.pack(">%di" % len(offsets), *offsets)
      + b"".join(maps))

# ---------------------------------------------------------------- placeholder images
def png(name, width, height, pixel):
    """pixel(x, y) gives 0xAARRGGBB."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            v = pixel(x, y)
            raw += bytes(((v >> 16) & 255, (v >> 8) & 255, v & 255, (v >> 24) & 255))

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff))
    write(name + ".png", b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(bytes(raw))) + chunk(b"IEND", b""))


def sprite(name, w, h, strips, pixel, offsets=None):
    """strips: frames in each strip; pixel(strip, frame, x, y) gives 0xAARRGGBB."""
    columns = max(strips)
    png(name, w * columns, h * len(strips),
        lambda x, y: pixel(y // h, x // w, x % w, y % h) if x // w < strips[y // h] else 0)
    spr = bytes((len(strips),))
    for s, n in enumerate(strips):
        spr += bytes((n,)) + b"".join(struct.pack(">h", (offsets or {}).get((s, f), 0))
                                      for f in range(n))
    write(name + ".spr", spr)


CLEAR = 0
COLOURS = [0x4CAF3A, 0x7ED957, 0xE6D690, 0x2E7D22, 0x2F6FD0, 0x808080]
for kind, tile in enumerate(["fairway", "green", "sandtrap", "rough", "water", "oob"]):
    png("mt_" + tile, CELL, CELL, lambda x, y, c=COLOURS[kind]: 0xFF000000 | c)
for blank, (w, h) in {"easports": (64, 32), "licensor": (64, 32), "splash": (100, 20)}.items():
    png(blank, w, h, lambda x, y: 0xFF9A9A9A)


def disc(x, y, cx, cy, r):
    return (x - cx) ** 2 + (y - cy) ** 2 <= r * r


def near_line(x, y, x0, y0, angle, length):
    """Within half a pixel of the segment from (x0, y0) at angle (radians, y down)."""
    ex, ey = x0 + math.cos(angle) * length, y0 + math.sin(angle) * length
    return seg_dist(x + 0.5, y + 0.5, (x0, y0), (ex, ey)) < 0.75


# arrows: left, right, up, down
sprite("arrows", 5, 7, [4], lambda s, f, x, y: 0xFFFFFFFF if [
    abs(y - 3) <= x, abs(y - 3) <= 4 - x, abs(x - 2) <= y - 1, abs(x - 2) <= 5 - y][f] else CLEAR)
sprite("trees", 14, 16, [5], lambda s, f, x, y: 0xFF1E5A14 + f * 0x081008
       if disc(x, y, 7, 6, 6) else 0xFF6B4423 if 6 <= x <= 7 and y >= 10 else CLEAR)
# flag: strip 0 the cloth, strip 1 the pole; the cloth hangs 11 pixels above the pole's foot
sprite("flag", 8, 16, [1, 1], lambda s, f, x, y: (0xFFE02020 if s == 0 and y >= 11 and x >= 1
                                                  else 0xFF000000 if s == 1 and x == 0 else CLEAR),
       {(1, 0): 11})
sprite("clubs", 10, 10, [3], lambda s, f, x, y: 0xFFC0C0C0 if near_line(x, y, 8, 0, 1.9, 9)
       or [disc(x, y, 3, 8, 2), 1 <= x <= 4 and 7 <= y <= 9, 1 <= x <= 5 and y == 9][f] else CLEAR)
sprite("wind", 14, 14, [9], lambda s, f, x, y: (
    0xFFFFFFFF if f and near_line(x, y, 7, 7, (f - 1) * math.pi / 4, 6)
    else 0xFF606060 if not f and 5.5 <= math.hypot(x - 6.5, y - 6.5) <= 6.5 else CLEAR))
LIES = [0xFFFFFFFF] + [0xFF000000 | c for c in COLOURS[:4]]
sprite("ball_lie", 12, 12, [5], lambda s, f, x, y: LIES[f] if disc(x, y, 5.5, 5.5, 5.5) else CLEAR)
sprite("ball_big", 12, 12, [1], lambda s, f, x, y: 0xFFFFFFFF if disc(x, y, 5.5, 5.5, 4.5)
       else 0xFF000000 if disc(x, y, 5.5, 5.5, 5.5) else CLEAR)
sprite("cursor", 9, 9, [4], lambda s, f, x, y: (0xFFFFFFFF if f % 2 else 0xFFFF2020)
       if (x == 4 or y == 4) and abs(x - 4) + abs(y - 4) >= f % 2 + 1 else CLEAR)
# the golfer: strip 0 the stance, 1 the swing, 2 the putt; the club turns frame by frame
CLUB = [[1.6, 1.7], [1.6, 0.2, -1.2, -2.4, 1.0], [1.5, 1.3, 1.6, 1.9]]


def golfer(s, f, x, y):
    if disc(x, y, 6, 3, 2.5):
        return 0xFFF0C090
    if 4 <= x <= 8 and 6 <= y <= 13:
        return 0xFF2050C0
    if (x in (4, 5, 7, 8)) and 14 <= y <= 19 and (x in (4, 5)) != (x in (7, 8)):
        return 0xFF303030 if x in (4, 8) else CLEAR
    if near_line(x, y, 6, 9, CLUB[s][f], 9):
        return 0xFFC0C0C0
    return CLEAR


sprite("tw", 12, 20, [2, 5, 4], golfer)

# ---------------------------------------------------------------- silent sounds
for sound in ("theme", "swing"):
    samples = bytes([128]) * 2000
    write(sound + ".wav", b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
          + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data"
          + struct.pack("<I", len(samples)) + samples)
