"""Write the game's data file and placeholder art and sounds into src/main/resources/.

Writes res/game.jAni (all 27 sprite sets and the texts, in AnimationSprite.loadData's format),
png/png0.png (the image pack read by loadImages), the splash pictures png/logo-1..3.png and
png/index.png, and snd/01, 02, 03, 05, 06.nokia (placeholder bytes).
Entries 0..26 of the frame tables are the sets, then come the animation entries, then the frame
entries (ends inclusive); each points at its first and last child. Run from the repo root:

    python3 tools/make_game_data.py
"""
import os
import struct
import textwrap
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- colours -------------------------------------------------------------------------------
NAVY, TEXT_BLUE, WHITE, BLACK = 0x10205A, 0x1E508C, 0xFFFFFF, 0x000000
YELLOW, PAPER, STRIP = 0xFFE040, 0xF8F4E0, 0x203050
ENEMY_COLOURS = [0x30B040, 0xD03030, 0xE0B020, 0x3060E0, 0x9040C0]   # green red gold blue purple
SHELL_COLOURS = [0xF08030, 0xE03030, 0xB050E0, 0x40C0E0, 0xF0E040, 0xFFFFFF]
# png0.png: 0 bird, 1 foe, 2 shell, 3 grass, 4 cloud, 5 sun, 6 hawk, 7 fire
IMAGES = [0xC06020, 0x8040C0, 0xA0A0B0, 0x40A040, 0xF0F0F8, 0xF8D030, 0x506080, 0xE04020]


# ---- parts (one list of shorts each) ---------------------------------------------------------
def img(i, dx, dy, w, h):            return [1, i, dx, dy, 0, 0, w, h]
def tile(i, dx, dy, w, h, nx, ny):   return [2, i, dx, dy, 0, 0, w, h, nx, ny]
def fill(dx, dy, w, h, c):           return [6, dx, dy, w, h, c >> 8, c & 255]
def diag(dx, dy, w, h, c):           return [9, dx, dy, w, h, c >> 8, c & 255]
def hlines(dx, dy, w, h, c, step):   return [10, dx, dy, w, h, c >> 8, c & 255, step]
def vlines(dx, dy, w, h, c, step):   return [12, dx, dy, w, h, c >> 8, c & 255, step]
def ent(ox, oy, part, index=0):      return [16, ox, oy, part | index << 8]
def rect(x, y, w, h, code=0):        return [17, x, y, w, h, code]


def colours(fore, back):
    """(foreHigh, backHigh, colorsLow) of the text kinds 4 and 5."""
    return [fore >> 8, back >> 8, (back & 255) << 8 | fore & 255]


def text(tset, dx, dy, start, count, fore, back=BLACK, effect=0, dist=0):
    return [4, tset, dx, dy, start, count, effect, dist] + colours(fore, back)


def slot(trigger, x, y, w, h, fore, back=BLACK, effect=0, dist=0):
    return [5, 0, x, y, w, h, effect, dist] + colours(fore, back) + [trigger]


def grad(kind, dx, dy, w, h, start, change, steps):
    """Kinds 7 (bands), 11 (horizontal lines), 13 (vertical lines): start + change per step."""
    return [kind, dx, dy, w, h] + [s | (d & 255) << 8 for s, d in zip(start, change)] + [steps]


SHARED = []   # parts not in any frame, used through [1024, p]


def shared(part):
    SHARED.append(part)
    return [1024, len(SHARED) - 1]


def frame(duration, *parts):
    return (duration, list(parts))


SETS = {}


# ---- pictures ------------------------------------------------------------------------------
def bird(wings_up, body=0, extra=()):
    wing = fill(-6, -9, 8, 4, 0x804010) if wings_up else fill(-6, 3, 8, 4, 0x804010)
    return [img(body, -8, -5, 16, 10), wing, fill(4, -3, 2, 2, BLACK), fill(8, -2, 3, 2, 0xF0C000)] + list(extra)


def hawk(wings_up, dy=0):
    wing = fill(-9, dy - 6, 18, 3, 0x30405A) if wings_up else fill(-9, dy + 2, 18, 3, 0x30405A)
    return [img(6, -6, dy - 4, 12, 8), wing, fill(-1, dy - 6, 3, 2, 0xF0C000)]


def foe(t, step):
    c = ENEMY_COLOURS[t]
    body = img(1, -7, -7, 14, 14) if t == 4 else fill(-7, -7, 14, 14, c)
    legs = [fill(-6, 7, 3, 2, c), fill(3, 7, 3, 2, c)] if step else [fill(-4, 7, 3, 2, c), fill(1, 7, 3, 2, c)]
    return [rect(-8, -8, 16, 16), body, fill(-4, -3, 3, 3, WHITE), fill(2, -3, 3, 3, WHITE)] + legs


def cloud(c, dy):
    return [fill(-7, dy - 3, 14, 7, c), fill(-4, dy - 6, 8, 4, c), fill(-5, dy - 1, 10, 2, WHITE)]


def shell(t, flame):
    return [fill(-3, -5, 6, 10, SHELL_COLOURS[t]), img(2, -2, -4, 4, 3),
            fill(-1, 5, 2, 2 + flame, 0xF08020)]


# where the blast effects of one projectile are drawn around it, by effect count
SPOTS = {1: [(0, 0)], 5: [(0, 0), (-10, -10), (10, -10), (-10, 10), (10, 10)],
         6: [(0, 0), (-12, -6), (12, -6), (-12, 6), (12, 6), (0, -14)],
         16: [(x, y) for y in (-18, -6, 6, 18) for x in (-18, -6, 6, 18)]}


def banner(box, text_index, fore, back):
    return [fill(12, 86, 152, 36, back), hlines(12, 86, 152, 36, box, 4), fill(20, 92, 136, 24, back),
            text(6, 48, 96, text_index, 1, fore, BLACK, 0, 1)]


# ---- sets ----------------------------------------------------------------------------------
TIME_BAR = shared(rect(156, 56, 12, 100, 10))

SETS[0] = [[frame(1,                                                     # play HUD
    fill(0, 0, 176, 19, STRIP), hlines(0, 0, 176, 19, 0x2A3C64, 3),
    fill(150, 19, 26, 189, STRIP), vlines(150, 19, 26, 189, 0x2A3C64, 4),
    fill(52, 4, 4, 10, YELLOW), fill(56, 4, 5, 5, 0xE03030),            # stage flag
    fill(83, 1, 14, 17, 0x405080), fill(154, 54, 16, 104, 0x0A1030),
    *[ent(44 - 7 * i, 2, 8, i) for i in range(6)],
    *[ent(72 - 7 * i, 2, 9, i) for i in range(2)],
    *[ent(90 + 14 * i, 10, 2, i) for i in range(3)],
    *[ent(132 + 11 * i, 10, 3, i) for i in range(4)],
    TIME_BAR, ent(150, 156, 5))]]

MENU = [fill(20, 64, 136, 140, NAVY), hlines(20, 64, 136, 2, YELLOW, 1),
        slot(4, 8, 40, 160, 16, YELLOW, BLACK, 0, 1), slot(1, 28, 70, 120, 128, YELLOW, BLACK, 0, 1)]
SETS[1] = [[frame(2, img(5, 140, 6, 16, 16), img(0, 20, 22, 16, 10), *MENU),   # titleImage: a bird flies in
            frame(2, img(5, 140, 6, 16, 16), img(4, 24, 10, 16, 8), img(0, 50, 16, 16, 10), *MENU),
            frame(1, img(5, 140, 6, 16, 16), img(4, 24, 10, 16, 8), img(0, 80, 12, 16, 10),
                  fill(82, 8, 8, 4, 0x804010), *MENU)],
           [frame(3, fill(0, 0, 176, 208, 0x101840),                           # titleBackground
                  grad(13, 0, 0, 176, 208, (16, 24, 64), (0, 1, 1), 2), fill(30, 30, 2, 2, WHITE)),
            frame(3, fill(0, 0, 176, 208, 0x101840),
                  grad(13, 0, 0, 176, 208, (16, 24, 64), (0, 1, 1), 2), fill(150, 36, 2, 2, WHITE))]]

SETS[2] = [[frame(3, *bird(True)), frame(3, *bird(False))],                    # patrol
           [frame(2, *bird(True)), frame(1, *bird(False, extra=[ent(0, -12, 20)])), frame(2, *bird(True))],
           [frame(2, fill(-10, -10, 20, 20, 0xF04040), *bird(False)), frame(2, *bird(True, 2)),
            frame(2, fill(-10, -10, 20, 20, 0xF04040), *bird(False)), frame(2, *bird(True, 2))],
           [frame(2, *bird(True, extra=[fill(-12, -12, 3, 3, YELLOW)])),
            frame(2, *bird(False, extra=[fill(10, -14, 3, 3, YELLOW)])),
            frame(2, *bird(True, extra=[fill(-2, -18, 3, 3, YELLOW)])), frame(2, *bird(False))]]

SETS[3] = [[frame(2, *hawk(True)), frame(2, *hawk(False))],                    # idle
           [frame(2, *hawk(True)), frame(2, *hawk(False, 2)),                  # spawn: drops an egg
            frame(2, *hawk(True, 2), fill(-2, 6, 4, 5, 0xE0D8C0)), frame(2, *hawk(False), fill(-2, 12, 4, 5, 0xE0D8C0))],
           [frame(2, *hawk(True, -2)), frame(2, *hawk(False, -2))],            # drop (wrap)
           *[[frame(1, *hawk(i % 2 == 0, -k)) for i in range(4)] for k in (2, 3, 4)],   # flap 3, 4, 5
           [frame(2, *hawk(True, -4)), frame(2, *hawk(False, -6)), frame(2, *hawk(True, -2))]]   # move

SETS[4] = [[frame(3, *foe(t, 0)), frame(3, *foe(t, 1))] for t in range(5)] + [  # foes, dying
    [frame(2, fill(-7, -7, 14, 14, 0x909090)), frame(2, fill(-5, -5, 10, 10, 0xB0B0B0)),
     frame(2, fill(-2, -2, 4, 4, 0xD0D0D0))]]

SETS[5] = [[frame(1, fill(-5, -5, 10, 10, BLACK), fill(-4, -4, 8, 8, c))] for c in SHELL_COLOURS]

SETS[6] = [[frame(4, fill(0, 0, 12, 100, 0x0A1A30), fill(2, -13, 8, 2, YELLOW), fill(4, -11, 4, 4, 0xC0A040),
                  fill(2, -7, 8, 2, YELLOW)),                                  # hudIcon
            frame(4, fill(0, 0, 12, 100, 0x0A1A30), fill(2, -13, 8, 2, WHITE), fill(4, -11, 4, 4, 0xC0A040),
                  fill(2, -7, 8, 2, WHITE))],
           [frame(4, grad(7, 0, 0, 12, 100, (40, 200, 60), (20, -15, 0), 10))],  # hudFrame
           [frame(3, fill(0, -1, 5, 3, YELLOW)), frame(3, fill(0, -1, 5, 3, WHITE))],  # marker
           [frame(1, img(7, -4, -4, 8, 8), fill(-2, -2, 2, 2, WHITE))]]       # life icon

SETS[7] = [[frame(3, *cloud(c, d)) for d in (0, -1, 0, 1)] for c in (0x60E070, 0xF06060, 0x6090F0)]

SETS[8] = [[frame(1, fill(-s, -s, 2 * s, 2 * s, c)) for s, c in ((3, YELLOW), (5, 0xF0A030), (7, 0xE04020), (4, 0x804020))],
           [frame(1, img(7, -s, -s, 2 * s, 2 * s), diag(-s, -s, 2 * s, 2 * s, YELLOW)) for s in (4, 6, 8, 8, 5)],
           [frame(1, fill(-s, -s, 2 * s, 2 * s, 0x80E0F0), vlines(-s, -s, 2 * s, 2 * s, WHITE, 2)) for s in (3, 5, 7, 4)],
           [frame(1, fill(-s, -s, 2 * s + 1, 2 * s + 1, YELLOW)) for s in (1, 2, 1)]]

SETS[9] = [[frame(4, fill(4, 4, 168, 36, NAVY), text(7, 12, 6, 6, 2, YELLOW),         # story banners
                  fill(4, 148, 168, 44, NAVY), text(7, 12, 152, 3 * k, 3, WHITE)),
            frame(4, fill(4, 4, 168, 36, NAVY), text(7, 12, 6, 6, 2, WHITE),
                  fill(4, 148, 168, 44, NAVY), text(7, 12, 152, 3 * k, 3, WHITE))] for k in (0, 1)]

SETS[10] = [[frame(3, fill(60, 96, 56, 16, NAVY)), frame(3, fill(30, 90, 116, 28, NAVY)),
             frame(4, *banner(YELLOW, 0, YELLOW, NAVY)), frame(4, *banner(WHITE, 0, WHITE, NAVY))],
            [frame(2, *banner(0xF04040, 1, WHITE, 0x601010)), frame(2, *banner(WHITE, 1, 0xF04040, 0x601010))],
            [frame(2, *banner(YELLOW, 2, WHITE, 0x106020)), frame(2, *banner(WHITE, 2, YELLOW, 0x106020))]]

SETS[11] = [[frame(1,                                                           # play background
    fill(0, 0, 176, 208, 0x6A9AD0), fill(8, 40, 136, 128, 0x90C0F0),
    grad(11, 8, 40, 136, 128, (150, 200, 240), (-1, -1, 0), 2),
    fill(6, 40, 2, 128, WHITE), fill(144, 40, 2, 128, WHITE), fill(8, 29, 136, 2, 0x604020),
    img(4, 24, 70, 16, 8), img(4, 100, 110, 16, 8), tile(3, 0, 178, 16, 16, 11, 2))]]

SETS[12] = [[frame(1, grad(7, 0, 0, 176, 208, (200, 220, 250), (2, 1, 0), 16),  # help/about/records
                   diag(0, 0, 176, 4, 0x8098C8), diag(0, 204, 176, 4, 0x8098C8))]]

HIT_BOXES = [[(-20, -8, 40, 16), (-8, -20, 16, 40)], [(-20, -20, 40, 40)], [(-20, -20, 40, 40)],
             [(-22, -10, 44, 20), (-10, -22, 20, 44)], [(-24, -24, 48, 48)], [(-14, -14, 28, 28)]]
EFFECTS = [5, 6, 6, 5, 16, 1]   # GameMain.EFFECT_TABLE[type][3]
for t in range(6):
    blast = [ent(x, y, 10, i) for i, (x, y) in enumerate(SPOTS[EFFECTS[t]])]
    SETS[13 + t] = [
        [frame(2, *shell(t, 0)), frame(2, *shell(t, 2))],                       # rising
        [frame(1, *[rect(*b) for b in HIT_BOXES[t]], *blast), frame(2, *blast)],  # blast
        [frame(2, fill(-4, -4, 8, 8, 0xC0C0C0)), frame(2, fill(-3, -6, 6, 6, 0xD8D8D8)),
         frame(2, fill(-2, -8, 4, 4, 0xF0F0F0))]]                                # miss

SETS[19] = [[frame(3, fill(-1, -1, 3, 2, 0x60A040)), frame(3, fill(-1, -1, 2, 3, 0x60A040))],
            [frame(3, fill(-1, -1, 2, 2, 0xF8D0E0)), frame(3, fill(0, -1, 2, 2, WHITE))]]

SETS[20] = [[frame(1, rect(8, 40, 136, 128), TIME_BAR, rect(16, 24, 112, 8), rect(12, 160, 124, 16))]]

SETS[21] = [[frame(2, fill(-s, -s, 2 * s, 2 * s, c), fill(-1, -1, 2, 2, WHITE))
             for s, c in ((2, WHITE), (4, 0xC0A0F0), (6, 0x9060D0), (8, 0x6040A0))]]

SETS[22] = [[frame(1, text(5, 0, 0, d, 1, WHITE, NAVY, 32, 1))] for d in range(10)]

INFO = [fill(0, 0, 176, 208, 0xE8F0FF), text(0, 8, 6, 13, 1, TEXT_BLUE), hlines(8, 22, 160, 3, TEXT_BLUE, 2),
        fill(4, 28, 168, 162, PAPER), slot(5, 8, 30, 60, 156, TEXT_BLUE, WHITE), slot(6, 74, 30, 94, 156, TEXT_BLUE, WHITE)]
SETS[23] = [[frame(2, *INFO, fill(70, 32, 2, 152, 0xC0C8E0)), frame(2, *INFO, fill(70, 32, 2, 152, 0xA0B0D8))]]

ROWS = [34 + 22 * r for r in range(5)]
SETS[24] = [[frame(1,                                                           # records
    text(0, 8, 6, 9, 1, TEXT_BLUE, WHITE, 0, 1), vlines(12, 30, 5, 114, TEXT_BLUE, 2),
    *[fill(20, y - 2, 136, 18, PAPER if r % 2 else 0xECE4C8) for r, y in enumerate(ROWS)],
    *[text(5, 28, y, r + 1, 1, TEXT_BLUE) for r, y in enumerate(ROWS)],
    *[ent(130 - 7 * i, y, 31 + r, i) for r, y in enumerate(ROWS) for i in range(6)],
    hlines(20, 148, 136, 3, TEXT_BLUE, 2), *[ent(130 - 7 * i, 158, 30, i) for i in range(6)])]]

PANEL = [fill(4, 4, 168, 188, PAPER), fill(8, 25, 160, 1, TEXT_BLUE),
         slot(2, 8, 8, 160, 16, TEXT_BLUE, WHITE), slot(3, 8, 28, 160, 160, TEXT_BLUE, WHITE)]
SETS[25] = [[frame(1, fill(60, 80, 56, 40, PAPER)), frame(1, fill(24, 40, 128, 120, PAPER)), frame(1, *PANEL)]]

SETS[26] = [[frame(4, fill(24, 52, 128, 80, 0x101838), img(5, 124, 58, 16, 16), fill(24, 110, 128, 22, 0x203020),
                   diag(24, 110, 128, 22, 0x304830), fill(48, 66, 2, 2, WHITE)),              # story pictures,
             frame(4, fill(24, 52, 128, 80, 0x101838), img(5, 124, 58, 16, 16), fill(24, 110, 128, 22, 0x203020),
                   diag(24, 110, 128, 22, 0x304830), fill(90, 80, 2, 2, WHITE))],             # the frozen game around
            [frame(4, grad(7, 24, 52, 128, 80, (250, 180, 120), (-4, -2, 2), 8), img(5, 32, 60, 16, 16),
                   tile(3, 24, 116, 16, 16, 8, 1), img(0, 90, 100, 16, 10)),
             frame(4, grad(7, 24, 52, 128, 80, (250, 180, 120), (-4, -2, 2), 8), img(5, 32, 60, 16, 16),
                   tile(3, 24, 116, 16, 16, 8, 1), img(0, 98, 96, 16, 10))]]

# ---- texts ---------------------------------------------------------------------------------
def lines(paragraphs):
    """Paragraphs as lines that fit a 160 px box, a blank line between; wrapText would split words."""
    out = []
    for p in paragraphs:
        out += textwrap.wrap(p, 25) + [" "]
    return out[:-1]


TEXTS = [
    ["New game", "Continue", "Sound", "About", "Help", "Exit", "on", "off", "", "High scores", "Back", "",
     "Vibration", "Quick guide", "Up/down, then fire"],
    lines(["Your bird patrols the bottom of the field. Each time it flies up, it drops a shell that rises "
     "toward the top.",
     "Steer the rising shell with left and right. Press fire to burst it into flames. Foes caught in "
     "the blast lose strength.",
     "Foes come down from the top. If one gets past your bird, you lose a life. When no lives are "
     "left, the game is over.",
     "Some foes leave a gift when they fall. A green cloud makes your bird and shells faster. A red "
     "cloud doubles the damage. A blue cloud slows down new foes.",
     "A gold foe may give back a lost life. A purple foe may sweep every foe off the field.",
     "Hold out until the time bar on the right is full to finish a level. Finish all levels to clear "
     "the stage.",
     "The top row shows your score, the stage, the next three shells and your lives."]),
    lines(["A small arcade game about a bird that guards the sky.",
     "Made for phones with a 176 x 208 screen. The art and sounds of this build are plain "
     "placeholders.",
     "Use up and down to scroll. The left soft key goes back."]),
    ["Arrows", "4 / 6", "Fire", "5", "Left key", "Right key", "Green", "Red", "Blue", "Gold", "Purple",
     "Green foe", "Red foe", "Gold foe", "Blue foe", "Purple foe", "Level", "Stage"],
    ["steer shell", "steer shell", "burst shell", "burst shell", "menu", "pause", "faster", "more damage",
     "slower foes", "extra life", "clears field", "8 points", "15 points", "20 points", "12 points",
     "25 points", "time bar full", "all levels done"],
    [str(d) for d in range(10)],
    ["LEVEL DONE", "GAME OVER", "STAGE CLEAR"],
    ["Long ago the hill birds", "kept the sky clear of", "the creeping shadows.",
     "Each dawn a new bird", "takes the watch and", "guards the valley.", "Paused", "Right key: play on"],
]


# ---- writers -------------------------------------------------------------------------------
def shorts(values):
    for v in values:
        assert -0x8000 <= v <= 0xFFFF, v
    return b''.join(struct.pack('>H', v & 0xFFFF) for v in values)


def utf(s):
    data = s.encode('ascii')
    return struct.pack('>H', len(data)) + data


def game_data():
    sets = [SETS[i] for i in range(27)]
    anims = [a for s in sets for a in s]
    frames = [f for a in anims for f in a]
    starts, ends, parts = [], [], list(SHARED)
    nxt = len(sets)
    for s in sets:                                   # set entries -> animation entries
        starts.append(nxt); ends.append(nxt + len(s) - 1); nxt += len(s)
    for a in anims:                                  # animation entries -> frame entries
        starts.append(nxt); ends.append(nxt + len(a) - 1); nxt += len(a)
    for _, ps in frames:                             # frame entries -> parts
        starts.append(len(parts)); ends.append(len(parts) + len(ps) - 1); parts += ps
    out = struct.pack('>h', 5)
    out += b'\x02' + struct.pack('>h', len(TEXTS)) + b''.join(
        struct.pack('>h', len(t)) + b''.join(utf(s) for s in t) for t in TEXTS)
    out += b'\x03' + shorts([len(starts)] + starts) + shorts([len(ends)] + ends)
    out += b'\x04' + shorts([len(frames)]) + bytes(d for d, _ in frames)
    out += b'\x05' + shorts([len(frames)]) + bytes(len(frames))
    out += b'\x06' + shorts([len(parts)]) + b''.join(shorts([len(p)] + p) for p in parts)
    return out


def png(w, h, colour):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\x00' + bytes([colour >> 16, colour >> 8 & 255, colour & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%6d  %s' % (len(data), os.path.relpath(path)))


def main():
    write('res/game.jAni', game_data())
    pngs = [png(16, 16, c) for c in IMAGES]
    write('png/png0.png', bytes([len(pngs)]) + b''.join(struct.pack('>h', len(p)) + p for p in pngs))
    for name, c in (('logo-1', 0x3060C0), ('logo-2', 0x30A060), ('logo-3', 0xC06030), ('index', 0x8040A0)):
        write('png/%s.png' % name, png(96, 48, c))
    for i, name in enumerate(('01', '02', '03', '05', '06')):
        write('snd/%s.nokia' % name, bytes([0x02, 0x4A, 0x3A, 0x40 + i, 0x10 * (i + 1)]))


if __name__ == '__main__':
    main()
