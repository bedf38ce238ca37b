#!/usr/bin/env python3
"""Writes the game's resources into the folder named on the command line (the build packs them
at the jar's root). This file is their readable form:

  /25   the data file: string table (three languages), sine, line-distance, scale and curve
        tables, the nine tracks, the menus and the menu item scripts
  /15   palettes (ARGB4444 rows)
  /11 /8 /3 /4 /14   sprite sections: placeholder tiles, plain filled shapes
  /0 /1 /2 /5 /6 /7 /10 /13 /16 /20 /21   placeholder pictures (PNG, plain shapes)
  /26 /12 /22 /24 /23 /9   silent MIDI tracks

All art and sound here is a blank placeholder.
"""
import math, os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else 'target/generated-resources'

def short(v):
    return struct.pack('>h', v) if v < 0x8000 else struct.pack('>H', v & 0xffff)

def int32(v):
    return struct.pack('>i', v - (1 << 32) if v >= 1 << 31 else v)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- strings
LANGUAGES = ['English', 'Espa\xf1ol', 'Fran\xe7ais']
RACERS = ['Player', 'Ace', 'Blaze', 'Comet', 'Dash', 'Echo', 'Flash', 'Gale']
TRACKS = [('Harbour', 'Puerto', 'Port'), ('Canyon', 'Ca\xf1on', 'Canyon'), ('Forest', 'Bosque', 'For\xeat'),
          ('Desert', 'Desierto', 'D\xe9sert'), ('Lakeside', 'Lago', 'Lac'), ('Mountain', 'Monta\xf1a', 'Montagne'),
          ('City', 'Ciudad', 'Ville'), ('Coast', 'Costa', 'C\xf4te'), ('Valley', 'Valle', 'Vall\xe9e')]
# Each id above 11 is the first of three: English, Spanish, French.
TEXT = {
    12: ('Difficulty', 'Dificultad', 'Difficult\xe9'),
    15: ('Easy', 'F\xe1cil', 'Facile'), 18: ('Normal', 'Normal', 'Normal'), 21: ('Hard', 'Dif\xedcil', 'Difficile'),
    24: ('Gearbox', 'Cambio', 'Bo\xeete'),
    27: ('Automatic', 'Autom\xe1tico', 'Auto'), 30: ('Manual', 'Manual', 'Manuelle'),
    33: ('Steering', 'Direcci\xf3n', 'Direction'),
    36: ('Quick', 'R\xe1pida', 'Rapide'), 39: ('Normal', 'Normal', 'Normale'), 42: ('Slow', 'Lenta', 'Lente'),
    45: ('Practice', 'Pr\xe1ctica', 'Essais'), 48: ('Single race', 'Carrera', 'Course'),
    51: ('Championship', 'Campeonato', 'Championnat'), 54: ('Time trial', 'Contrarreloj', 'Chrono'),
    57: ('Options', 'Opciones', 'Options'), 60: ('Records', 'R\xe9cords', 'Records'),
    63: ('Off', 'No', 'Non'), 66: ('On', 'S\xed', 'Oui'),
    69: ('Please wait...', 'Espera...', 'Patientez...'),
    72: ('Race over', 'Fin de carrera', 'Course finie'),
    75: ('Time trial over', 'Fin del crono', 'Chrono fini'),
    78: ('Best lap', 'Mejor vuelta', 'Meilleur tour'),
    81: ('Time trial results', 'Resultado crono', 'R\xe9sultat chrono'),
    84: ('Race results', 'Resultados', 'R\xe9sultats'),
    87: ('Championship standings', 'Clasificaci\xf3n general', 'Classement g\xe9n\xe9ral'),
    90: ('Times', 'Tiempos', 'Temps'), 93: ('Results', 'Carrera', 'Course'), 96: ('Standings', 'General', 'G\xe9n\xe9ral'),
    99: ('Help', 'Ayuda', 'Aide'), 102: ('About', 'Acerca de', '\xc0 propos'),
    105: ('Sound', 'Sonido', 'Son'), 108: ('Vibration', 'Vibraci\xf3n', 'Vibreur'),
    111: ('Laps', 'Vueltas', 'Tours'), 114: ('Language', 'Idioma', 'Langue'),
    117: ('New record!', '\xa1Nuevo r\xe9cord!', 'Nouveau record !'),
    120: ('Best lap time', 'Mejor vuelta', 'Meilleur tour'),
    123: ('Continue', 'Seguir', 'Reprendre'), 126: ('Quit', 'Salir', 'Quitter'),
    129: ('Controls', 'Controles', 'Commandes'), 132: ('Best times', 'Mejores tiempos', 'Meilleurs temps'),
    135: ('Reset records', 'Borrar r\xe9cords', 'Effacer records'),
    138: ('Qualifying next', 'Clasificaci\xf3n', 'Qualification'),
    141: ('Yes, reset', 'S\xed, borrar', 'Oui, effacer'), 144: ('No', 'No', 'Non'),
    147: ('Start', 'Salida', 'D\xe9part'), 150: ('Get ready!', '\xa1Preparado!', 'Pr\xeat ?'),
    153: ('You are the champion!', '\xa1Eres el campe\xf3n!', 'Vous \xeates champion !'),
    156: ('Championship lost', 'Campeonato perdido', 'Championnat perdu'),
    159: ('Championship over', 'Fin del campeonato', 'Fin du championnat'),
    162: ('Left and right steer. Fire or down brakes, 1 3 7 9 brake and turn. The left soft key pauses.',
          'Izquierda y derecha giran. Fuego o abajo frenan, 1 3 7 9 frenan y giran. Tecla izquierda: pausa.',
          'Gauche et droite tournent. Feu ou bas freinent, 1 3 7 9 freinent et tournent. Touche gauche : pause.'),
    165: ('A racing game', 'Juego de carreras', 'Jeu de course'),
    168: ('Race next', 'Carrera', 'Course'), 171: ('Choose a track', 'Elige circuito', 'Choix du circuit'),
    174: ('OK', 'OK', 'OK'), 177: ('Best ', 'Mejor ', 'Record '),
    207: ('Placeholder art', 'Gr\xe1ficos provisionales', 'Images provisoires'),
    210: ('Version 1.0', 'Versi\xf3n 1.0', 'Version 1.0'),
    213: ('Beat the clock on one lap', 'Bate el crono en una vuelta', 'Battez le chrono sur un tour'),
    216: ('Drive alone, no finish line', 'Conduce solo, sin meta', 'Roulez seul, sans arriv\xe9e'),
    219: ('Race seven rivals', 'Corre contra siete rivales', 'Affrontez sept rivaux'),
    222: ('Qualify, then race each track for points', 'Clasifica y corre cada circuito por puntos',
          'Qualifiez-vous et courez chaque circuit'),
    225: ('Sound, vibration, laps, language and the car controls', 'Sonido, vibraci\xf3n, vueltas, idioma y coche',
          'Son, vibreur, tours, langue et commandes'),
    228: ('The best lap of each track, and a reset', 'La mejor vuelta de cada circuito',
          'Le meilleur tour de chaque circuit'),
}
for t, names in enumerate(TRACKS):
    TEXT[180 + 3 * t] = names

def string_table():
    strings = LANGUAGES + RACERS + ['-']
    last = max(TEXT) + 3
    for i in range(12, last, 3):
        strings += list(TEXT.get(i, ('', '', '')))
    out = short(len(strings))
    for s in strings:
        b = s.encode('latin-1')
        out += short(len(b) + 1) + b + b'\0'
    return out

# ---------------------------------------------------------------- tables
def sines():
    return [int(round(65536 * math.sin(2 * math.pi * i / 1024))) for i in range(1024)]

# Line i of the 48 road lines sits 48 - i + 4 rows below a horizon that lies beyond the farthest
# line, so its distance is 2652 / (52 - i) less the nearest line's.
def line_distances():
    return [int(round(2652.0 / (52 - i) - 51)) for i in range(48)]

# The scale at a line falls with the distance, and with it the line's screen row below the
# horizon; index s is the one renderFrame reaches for line 47 - (s - 1) * 256 / 266. Rivals up to
# 39 rows behind the player reach index 49 + 19.
def scales():
    out = []
    for s in range(70):
        i = 47 - (s - 1) * 256.0 / 266
        out.append(max(0, min(256, int(round(256 * (52 - i) / 52)))))
    return out

# renderFrame adds -sin * curveTable[|cos|] >> 8 per line, so 65536 / cos makes it the tangent of
# the bend's heading.
def curve_table():
    return [int(round(65536.0 * 256 / max(i, 16))) for i in range(257)]

REFERENCE_TIMES = [853, 754, 696, 842, 779, 787, 617, 913, 869]
ROWS_PER_TENTH = 51.9   # top speed: 8855 / 256 rows a frame, 15 frames a second

LEFT, RIGHT, STRAIGHT, END = 0, 1, 2, 3
# (type, curve byte, hill, share of the lap)
PATTERN = [(STRAIGHT, 0, 0, 6), (LEFT, 60, 20, 5), (STRAIGHT, 0, 30, 4), (RIGHT, 82, 0, 5),
           (LEFT, 104, -20, 4), (STRAIGHT, 0, 0, 5), (RIGHT, 60, 25, 5), (STRAIGHT, 0, -25, 4),
           (RIGHT, 104, 0, 4), (LEFT, 82, 15, 5), (STRAIGHT, 0, 0, 4), (LEFT, 60, -15, 4),
           (RIGHT, 120, 0, 3), (STRAIGHT, 0, 0, 6)]

def record(kind, length, curve, hill, left, right):
    return [(hill & 0xff) << 24 | kind << 20 | length << 8 | curve, left, right]

# A lap at top speed takes four fifths of the time trial's first reference (referenceTimes), so a
# clean lap from a standing start beats it and the default best time (defaultBestTimes).
def track(t):
    total = int(REFERENCE_TIMES[t] * ROWS_PER_TENTH * 4 / 5)
    recs = record(STRAIGHT, 1400, 0, 0, 0, 0)
    rest = total - 1400
    shares = PATTERN[t % 3:] + PATTERN[:t % 3]
    weight = sum(p[3] for p in shares)
    used = 0
    for n, (kind, curve, hill, share) in enumerate(shares):
        length = rest - used if n == len(shares) - 1 else rest * share // weight
        used += length
        left, right = 1 + (n + t) % 14, 1 + (n * 5 + t + 7) % 14
        while length > 0:   # the length field holds 12 bits
            part = min(length, 4000)
            recs += record(kind, part, curve, hill, left, right)
            left = right = 255
            length -= part
    recs += record(END, 0, 0, 0, 255, 255)
    return [recs]

# ---------------------------------------------------------------- menus and scripts
SCREEN = 0x80000000
IF, ELSE, END_IF, RETURN, COPY, GOTO, SET, RESULT5, RELABEL, POPS, PLAY, STOP, VIBRATE, BACK = range(1, 15)
OP = {IF: 1, ELSE: 2, END_IF: 3, RETURN: 4, COPY: 5, GOTO: 7, SET: 8, RESULT5: 9, RELABEL: 10, POPS: 11,
      PLAY: 12, STOP: 13, VIBRATE: 14, BACK: 15}
ON_OFF, NUMBER, CHOICE = 0x8000000, 0x4000000, 0x10000000

def item(ident, text, setting=0, mode=0):
    return ident | text << 12 | setting << 20 | mode

def op(code, index=0, value=0):
    return (OP[code] << 28 | index << 8 | value) - (1 << 32 if OP[code] >= 8 else 0)

def relabel(row, text, setting=0, mode=0):
    return ((OP[RELABEL] << 28) | row << 20 | (mode >> 12) | setting << 8 | text) - (1 << 32)

def toggle(setting, row, text, on_extra=()):
    return [op(IF, setting, 1), op(SET, setting, 0), op(ELSE), op(SET, setting, 1)] + list(on_extra) + \
           [op(END_IF), relabel(row, text, setting, ON_OFF)]

CONTROLS_RESTORE = [op(COPY, 83, 65), op(COPY, 84, 66), op(COPY, 85, 67)]

def cycle(setting, values):
    """Steps settings[setting] through values, wrapping, with nested if/else."""
    out, depth = [], 0
    for v, nxt in zip(values[:-1], values[1:]):
        out += [op(IF, setting, v), op(SET, setting, nxt), op(ELSE)]
        depth += 1
    return out + [op(SET, setting, values[0])] + [op(END_IF)] * depth

# kind, start row (15 saved, 14 from settings), items; item = (id, text, setting, mode, script)
MENUS = {
    0: (0, 15, [(1, 45, 0, 0, [op(SET, 78, 0), op(SET, 86, 0), op(COPY, 87, 2)] + CONTROLS_RESTORE + [op(GOTO, 8)]),
                (2, 48, 0, 0, [op(SET, 78, 1), op(SET, 86, 0), op(COPY, 87, 2)] + CONTROLS_RESTORE + [op(GOTO, 8)]),
                (3, 51, 0, 0, [op(SET, 78, 3), op(SET, 86, 1), op(SET, 68, 0), op(SET, 87, 1)] + CONTROLS_RESTORE
                 + [op(GOTO, 8)]),
                (4, 54, 0, 0, [op(SET, 78, 3), op(SET, 86, 0), op(SET, 87, 1)] + CONTROLS_RESTORE + [op(GOTO, 8)]),
                (5, 57, 0, 0, [op(GOTO, 3)]),
                (6, 60, 0, 0, [op(GOTO, 2)]),
                (7, 99, 0, 0, [op(GOTO, 5)]),
                (8, 102, 0, 0, [op(GOTO, 7)])]),
    # race start: the race begins at once
    1: (2, 0, [(10, 150, 0, 0, []), (11, 69, 0, 0, [])]),
    # records; the confirm screen 6 pops back here with settings[82] set
    2: (0, 15, [(20, 132, 0, 0, [op(SET, 86, 0), op(GOTO, 8)]), (21, 135, 0, 0, [op(GOTO, 6)])]),
    3: (0, 15, [(30, 105, 0, ON_OFF, toggle(0, 30, 105, [op(PLAY, 0, 1)])[:2] + [op(STOP)]
                + toggle(0, 30, 105, [op(PLAY, 0, 1)])[2:]),
                (31, 108, 1, ON_OFF, toggle(1, 31, 108, [op(VIBRATE)])),
                (32, 111, 2, NUMBER, cycle(2, [1, 2, 3, 4, 5]) + [relabel(32, 111, 2, NUMBER)]),
                (33, 114, 0, 0, [op(GOTO, 24)]),
                (34, 129, 0, 0, CONTROLS_RESTORE + [op(GOTO, 4)])]),
    # controls: a label and its value for each of settings 83, 84 and 85, then OK, which stores
    # them in 65-67
    4: (6, 0, [(40, 12, 0, 0, cycle(83, [0, 1, 2]) + [relabel(41, 15, 5, CHOICE)]),
               (41, 15, 5, CHOICE, []),
               (42, 24, 0, 0, cycle(84, [0, 1]) + [relabel(43, 27, 6, CHOICE)]),
               (43, 27, 6, CHOICE, []),
               (44, 33, 0, 0, cycle(85, [0, 1, 2]) + [relabel(45, 36, 7, CHOICE)]),
               (45, 36, 7, CHOICE, []),
               (46, 174, 0, 0, [op(COPY, 65, 83), op(COPY, 66, 84), op(COPY, 67, 85), op(SET, 77, 1), op(BACK)])]),
    5: (1, 0, [(50, 162), (51, 45), (52, 216), (53, 48), (54, 219), (55, 54), (56, 213), (57, 51), (58, 222), (59, 57), (150, 225),
               (151, 60), (152, 228)]),
    6: (0, 1, [(60, 141, 0, 0, [op(SET, 82, 1), op(BACK)]), (61, 144, 0, 0, [op(BACK)])]),
    7: (3, 0, [(70, 165), (71, 207), (72, 210)]),
    # track screen
    8: (4, 0, []),
    9: (9, 0, [(90, 153, 0, 0, [])]),
    10: (11, 0, [(100, 156, 0, 0, [])]),
    # before a practice, a time trial or a qualifying lap
    14: (0, 1, [(140, 150, 0, 0, []),
                (141, 147, 0, 0, [op(IF, 86, 1), op(SET, 78, 3), op(SET, 87, 1), op(END_IF), op(GOTO, 1)])]),
    17: (0, 0, [(170, 159, 0, 0, [op(POPS, 0, 99), op(GOTO, 0)])]),
    # first start: the language, and the grid position of the first race (initRace needs 1-8)
    24: (0, 14, [(240 + n, n, 0, 0, [op(IF, 77, 0), op(SET, 4, 8), op(END_IF), op(SET, 3, n), op(SET, 77, 1), op(BACK)])
                 for n in range(3)]),
}

def menus():
    screens, scripts = [], []
    for number, (kind, start, items) in sorted(MENUS.items()):
        header = kind | start << 4 | (3 << 8 if start == 14 else 0)
        screens += [(SCREEN | number) - (1 << 32), header]
        for it in items:
            ident, text = it[0], it[1]
            setting, mode, script = (it + (0, 0, []))[2:5]
            screens.append(item(ident, text, setting, mode))
            if script:
                scripts += [ident] + script + [-1]
        screens.append(-1)
    return screens, scripts

def data_file():
    strings = string_table()
    assert len(strings) < 3696, len(strings)
    screens, scripts = menus()
    tables = [sines(), line_distances(), scales(), curve_table()] + [track(t) for t in range(9)] + [screens, scripts]
    bodies = []
    for tab in tables:
        if tab and isinstance(tab[0], list):
            b = short(len(tab)) + b''.join(short(len(row)) + b''.join(int32(v) for v in row) for row in tab)
        else:
            b = short(len(tab)) + b''.join(int32(v) for v in tab)
        bodies.append(b)
    # each offset is counted from its own place in the offset table
    offsets, pos = b'', 2 * len(tables)
    for n, b in enumerate(bodies):
        offsets += short(pos - 2 * n)
        pos += len(b)
    assert pos < 65536
    return strings + b'\0' * (3696 - len(strings)) + offsets + b''.join(bodies)

# ---------------------------------------------------------------- palettes
def c4(rgb, a=15):
    return a << 12 | (rgb >> 20 & 15) << 8 | (rgb >> 12 & 15) << 4 | (rgb >> 4 & 15)

def row(*colours):
    r = [0] + [c4(c) for c in colours]
    return (r + [c4(colours[-1])] * 16)[:16]

SPECTRUM = [0xffffff, 0xffe040, 0xffa040, 0xff6060, 0xff60c0, 0xc080ff, 0x8090ff, 0x60d0ff, 0x60ffa0, 0xa0ff60,
            0xe0e0e0, 0xc0c0c0, 0xffffff, 0xffffff, 0xffffff]
RACER_COLOURS = [0xe02020, 0x2040e0, 0x20a020, 0xe0c020, 0xe020e0, 0x20c0c0, 0xf08020, 0x808080]
ROAD = [(0x60a040, 0x508030, 0x606060), (0xc09050, 0xa07840, 0x707070), (0x308030, 0x206020, 0x505050),
        (0xe0c080, 0xc0a060, 0x807060), (0x50a060, 0x409050, 0x606868), (0x80a080, 0x708870, 0x686868),
        (0x909090, 0x808080, 0x505058), (0xd0c090, 0x60a050, 0x686060), (0x70b040, 0x609030, 0x606060)]

def palettes():
    cars = [row(c, 0x202020, 0xffffff, 0x404040) for c in RACER_COLOURS] + \
           [row(0xffffff), row(0xe0e0e0, 0xb0b0b0, 0x909090), row(0xffff40, 0xffa020, 0xff4020)]
    hud = [row(*SPECTRUM), row(0x40e040, 0xe0e040, 0xe04040, 0x4080ff), row(0xffd020, 0x202020, 0x202020, 0xff2020),
           row(0x20e020, 0x106010), row(0xff2020, 0x601010), row(0xffffff, 0xc0c0ff),
           row(0x208020, 0x604020, 0x40a040), row(0xe0e0e0, 0x2060c0, 0xc02020), row(0x306030, 0x806040, 0x909090)]
    for grass, dark, asphalt in ROAD:
        hud.append(row(grass, dark, 0xe02020, 0xffffff, asphalt, asphalt - 0x080808, 0xffffff))
    text = [row(0xffffff, 0xffe080), row(0xffffff, 0xffc040, 0x404040)]
    icons = [row(*SPECTRUM[:9] + [0x303030]), row(0xffd040, 0x4080ff, 0x40c040, 0x202020)]
    title = [row(0xffe020, 0xe02020, 0x202020), row(0x203060, 0x304080, 0x405090)]
    out = bytearray(1200)
    for offset, rows in ((0, cars), (368, hud), (960, text), (1040, icons), (1120, title)):
        b = short(16) + short(len(rows)) + b''.join(short(v) for r in rows for v in r)
        out[offset:offset + len(b)] = b
    return bytes(out)

# ---------------------------------------------------------------- sprite sections
class Tile:
    def __init__(self, w, h, x=0, y=0, fill=1, shape='box', stripe=False):
        self.w, self.h, self.x, self.y, self.fill, self.shape, self.stripe = w, h, x, y, fill, shape, stripe

    def pixel(self, i, j):
        w, h, f = self.w, self.h, self.fill
        if self.shape == 'box':
            return f
        if self.shape == 'frame':       # filled box with a border in colour f + 1
            return f + 1 if i in (0, w - 1) or j in (0, h - 1) else f
        if self.shape == 'disc':
            return f if (2 * i + 1 - w) ** 2 * h * h + (2 * j + 1 - h) ** 2 * w * w <= w * w * h * h else 0
        if self.shape == 'up':          # triangle pointing up
            return f if abs(2 * i + 1 - w) * h <= (j + 1) * w else 0
        if self.shape == 'down':
            return f if abs(2 * i + 1 - w) * h <= (h - j) * w else 0
        if self.shape == 'left':
            return f if abs(2 * j + 1 - h) * w <= (i + 1) * h else 0
        if self.shape == 'right':
            return f if abs(2 * j + 1 - h) * w <= (w - i) * h else 0
        if self.shape == 'tree':        # a crown over a trunk
            if j >= h * 2 // 3:
                return f + 1 if abs(2 * i + 1 - w) <= max(2, w // 4) else 0
            return f if abs(2 * i + 1 - w) * (h * 2 // 3) <= (j + 1) * w else 0
        if self.shape == 'car':         # body, dark cabin on top and dark wheels below
            if j < h // 3:
                return f + 1 if w // 5 <= i < w - w // 5 else 0
            if j >= h - max(1, h // 5):
                return f + 1 if i < w // 4 or i >= w - w // 4 else 0
            return f + 2 if j == h // 2 and self.stripe else f
        if self.shape == 'road':        # grass, kerb, asphalt and a centre line, scaled per row
            half = self.fill[j % 50] * 177 // 256
            kerb = self.fill[j % 50] * 224 // 256
            dx, stripe = abs(i - 204), j >= 50
            if dx < max(1, half // 40) and stripe:
                return 7
            if dx < half:
                return 6 if stripe else 5
            if dx < kerb:
                return 3 if stripe else 4
            return 2 if stripe else 1
        raise ValueError(self.shape)

def pack(tile, bpp):
    per = 16 // bpp
    px = [tile.pixel(i, j) for j in range(tile.h) for i in range(tile.w)]
    px += [0] * (-len(px) % per)
    out = []
    for n in range(0, len(px), per):
        v = 0
        for k in range(per):
            v |= px[n + k] << (k * bpp)
        out.append(v)
    return out

def section(bpp, tiles, groups, limit):
    """tiles: Tile, or the index of an earlier tile of the section to reuse; groups: list of frames, frame = list of (dx, dy, tile)."""
    body = b''
    for t in tiles:
        if isinstance(t, int):
            body += short(0x4000 | t)
            continue
        data = pack(t, bpp)
        body += short(len(data)) + short((t.w & 0xff) << 8 | t.h) + short(t.x) + short(t.y)
        body += b''.join(short(v) for v in data)
    frames = commands = 0
    for g in groups:
        body += short(len(g) << 8)
        for frame in g:
            body += short(len(frame) << 12)
            for dx, dy, t in frame:
                body += short(dx) + short(dy) + short(t)
            frames += 1
            commands += len(frame)
    head = bytearray(20)
    head[4:14] = short(bpp) + short(len(tiles)) + short(len(groups)) + short(frames) + short(commands)
    out = bytes(head) + body
    assert len(out) <= limit, (len(out), limit)
    return out

def centred(tile_index, t, dx=0):
    return (-(t.w // 2) + dx, -t.h, tile_index)

def title_section():
    tiles = [Tile(176, 32, shape='frame', fill=1), Tile(32, 32, shape='frame', fill=1), Tile(96, 14, fill=1)]
    return section(2, tiles, [], 3072)

def ui_section():
    tiles = [Tile(12, 8, shape='down', fill=2), Tile(12, 8, shape='up', fill=2), Tile(10, 16, shape='left', fill=2),
             Tile(10, 16, shape='right', fill=2), Tile(30, 18, shape='frame', fill=2), Tile(4, 4, fill=3),
             Tile(30, 18, shape='frame', fill=1)]
    # one glyph for each character code from 32: capitals and digits, small letters, narrow marks
    capital, small, narrow, other = Tile(10, 10), Tile(8, 7, y=3), Tile(3, 10), Tile(8, 10, fill=2)
    first = {}
    for code in range(32, 32 + 239):
        ch = chr(code) if code < 256 else '\x7f'
        kind = capital if ch.isupper() or ch.isdigit() else small if ch.islower() else \
            narrow if ch in " .,:;'!|()[]\"`-" else other
        if id(kind) in first:
            tiles.append(first[id(kind)])
        else:
            first[id(kind)] = len(tiles)
            tiles.append(kind)
    return section(4, tiles, [], 9776)

def icon_section():
    tiles = [Tile(40, 40, shape='disc', fill=1), Tile(40, 40, shape='frame', fill=2), Tile(40, 40, shape='up', fill=3)]
    for t in range(9):
        tiles.append(Tile(96, 64, shape='frame', fill=1 + t))
    return section(4, tiles, [], 31440)

def race_section(scale):
    tiles = [Tile(24, 24, shape='disc', fill=1), Tile(28, 28, shape='frame', fill=1), Tile(6, 12, shape='left', fill=2),
             Tile(6, 12, shape='right', fill=2), Tile(6, 4, fill=4)] + [Tile(2, 2, fill=1) for _ in range(5, 13)]
    tiles += [Tile(8, 10, fill=1 + d) for d in range(10)]                     # 13-22 digits
    tiles += [Tile(3, 10, y=0, fill=11), Tile(3, 10, fill=12), Tile(5, 10, shape='up', fill=13)]  # 23-25
    tiles += [Tile(24, 24, shape='disc', fill=1)]                             # 26 countdown light
    tiles += [Tile(4 + 4 * n, 10, fill=1 if n < 12 else 2 if n < 18 else 3) for n in range(22)]  # 27-48 gauge
    tiles += [Tile(8, 8, shape='down', fill=c) for c in (1, 2, 4)]            # 49-51 rival marker
    tiles += [Tile(24, 8, fill=1), Tile(12, 8, fill=1), Tile(30, 8, fill=1), Tile(30, 10, fill=1),
              Tile(10, 10, shape='frame', fill=1), Tile(10, 10, shape='frame', fill=2)]  # 52-57 labels
    # roadside objects: eight sizes each, nearest first; tiles 58-105 palette row 8, 106-129
    # row 7, 130-145 row 6, as trackImageSpecs converts them
    shapes = {0: ('tree', 28, 48), 5: ('box', 30, 20), 6: ('frame', 10, 40), 7: ('frame', 36, 28), 9: ('box', 40, 44),
              10: ('disc', 30, 22), 1: ('frame', 32, 24), 2: ('frame', 32, 24), 8: ('frame', 44, 30),
              3: ('tree', 24, 52), 4: ('tree', 30, 40)}
    sizes = [1.0, 0.72, 0.52, 0.38, 0.28, 0.2, 0.14, 0.1]
    order = [0, 5, 6, 7, 9, 10, 1, 2, 8, 3, 4]
    base = {}
    for g in order:
        base[g] = len(tiles)
        shape, w, h = shapes[g]
        fill = 1 if g in (0, 3, 4) else 2 if g in (1, 5, 9) else 3
        for s in sizes:
            tiles.append(Tile(max(2, int(w * s)), max(2, int(h * s)), shape=shape, fill=fill))
    tiles.append(Tile(408, 100, shape='road', fill=scale))                    # 146 road
    assert len(tiles) == 147
    groups = [[[centred(base[g] + k, tiles[base[g] + k])] for k in range(8)] for g in range(11)]
    light = lambda n, t: [(-119 - 14 * n + 28 * k, 8, t) for k in range(n)]
    groups.append([light(0, 26), light(1, 26), light(2, 26), light(3, 26), light(3, 0)])   # 11 countdown
    for chevron in (2, 3):                                                    # 12 left, 13 right signs
        frames = []
        for n in range(6):
            f = [(-14, -14, 1)] + [(-9 + 6 * k - 3 * (n % 3), -6, chevron) for k in range(n % 3 + 1)]
            frames.append(f + ([(-3, 8, 4)] if n >= 3 else []))
        groups.append(frames)
    return section(4, tiles, groups, 58400)

def car_section():
    widths = [72, 60, 50, 42, 34, 28, 22, 17, 13, 9]
    tiles = [Tile(72, 36, shape='car'), Tile(72, 36, shape='car', stripe=True)]
    tiles += [Tile(w, max(4, w // 2), shape='car') for w in widths[1:]]      # 2-10: bands 1-9
    smoke = len(tiles)
    tiles += [Tile(8 + 4 * k, 6 + 3 * k, shape='disc', fill=1 + k % 3) for k in range(4)]
    sparks = len(tiles)
    tiles += [Tile(6 + 4 * k, 6 + 2 * k, shape='disc', fill=1 + k % 3) for k in range(4)]
    def car(t, dx=0):
        return [centred(t, tiles[t], dx)]
    groups = [[car(smoke + k) for k in range(4)], [car(sparks + k) for k in range(4)], [car(10)], [car(10)]]
    spin = [-8, 8, -4, 4, -2, 0]
    for overlay in range(2):     # 4 and 6 smoke over the car, 5 and 7 the car shaken
        groups.append([[(-(tiles[smoke + k % 4].w // 2) + spin[k], -30, smoke + k % 4)] for k in range(6)])
        groups.append([car(k % 2, spin[k]) for k in range(6)])
    groups.append([car(2 + b) for b in range(9)])                            # 8: bands 1-9
    lean = {9: 6, 10: -6, 11: 4, 12: -4, 13: 0, 14: 2, 15: 0, 16: -2, 17: 0}
    for g in range(9, 18):
        t = 2 if g in (13, 15) else 0
        groups.append([car(t, lean[g]), car(t if t else 1, lean[g])])
    return section(4, tiles, groups, 31376)

# ---------------------------------------------------------------- pictures
def png(w, h, draw):
    pix = [[0x000000] * w for _ in range(h)]
    for colour, x, y, rw, rh in draw:
        for j in range(max(0, y), min(h, y + rh)):
            for i in range(max(0, x), min(w, x + rw)):
                pix[j][i] = colour
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', c)[1:] for c in r) for r in pix)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def pictures():
    bar = lambda h, c: png(240, h, [(c, 0, 0, 240, h), (0x606060, 0, h - 1, 240, 1)])
    write('0', png(240, 52, [(0x202830, 0, 0, 240, 52), (0x405060, 80, 2, 80, 48)]))       # footer
    write('1', bar(10, 0x303840))                                                          # rival bar
    write('2', png(240, 44, [(0x202830, 0, 0, 240, 44), (0x405060, 2, 2, 236, 40)]))       # top bar
    for name, (far, near) in (('5', (0x8090a0, 0x607080)), ('6', (0xb09070, 0x907050)), ('7', (0x70a070, 0x508050))):
        write(name, png(240, 60, [(0x000000, 0, 0, 0, 0), (far, 0, 20, 240, 40), (near, 40, 10, 60, 50),
                                  (near, 150, 4, 70, 56)]))
    for name, colour in (('20', 0xc0d8f0), ('21', 0xe0c8a8)):
        write(name, png(240, 50, [(colour - 0x202020, 0, 0, 240, 50), (colour, 20, 10, 60, 14), (colour, 140, 24, 70, 12)]))
    write('10', png(240, 320, [(0x182838, 0, 0, 240, 320), (0x304860, 20, 20, 200, 280)]))
    write('13', png(240, 320, [(0x101828, 0, 0, 240, 320), (0x203048, 0, 0, 240, 40), (0x203048, 0, 290, 240, 30)]))
    write('16', png(240, 320, [(0x102040, 0, 0, 240, 320), (0xe0c020, 20, 60, 200, 60), (0xe02020, 40, 200, 160, 20)]))

# ---------------------------------------------------------------- sounds
def silent_midi(seconds):
    ticks = 96 * 2 * seconds   # 120 beats a minute
    var = lambda n: bytes([0x80 | (n >> 14 & 0x7f), 0x80 | (n >> 7 & 0x7f), n & 0x7f])
    track = b'\0\xff\x51\x03\x07\xa1\x20' + var(ticks) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

def main():
    os.makedirs(OUT, exist_ok=True)
    write('25', data_file())
    write('15', palettes())
    write('11', title_section())
    write('4', ui_section())
    write('14', icon_section())
    write('8', race_section(scales()))
    write('3', car_section())
    pictures()
    for name, seconds in (('26', 4), ('12', 4), ('22', 1), ('24', 1), ('23', 1), ('9', 4)):
        write(name, silent_midi(seconds))

if __name__ == '__main__':
    main()
