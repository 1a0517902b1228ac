#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder images into src/main/resources.

Run by hand from the project root: python3 tools/gen.py
Each binary layout is the one its reader in src/main/java/unnamed reads; every image is a plain
single-colour PNG of the size the drawing code implies.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
MARK = b"\0\0\0\0"  # the four bytes each reader skips before a block


def write(name, data):
    path = os.path.join(RES, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def sbytes(values, size):
    """values as bytes, padded with zeros to size; 128 to 255 stand for themselves unsigned"""
    return bytes(v & 255 for v in list(values) + [0] * (size - len(values)))


def anim(parts, layers, seqs):
    """AnimSprite.load: parts (x, y, w, h); layers ([(part, dx, dy)], [hitbox]); seqs (steps, loops)"""
    out = MARK + bytes([len(parts), len(layers), len(seqs)]) + MARK
    out += b"".join(struct.pack(">4h", *p) for p in parts) + MARK
    for placed, hits in layers:
        out += bytes([len(placed)]) + b"".join(struct.pack(">4h", p, x, y, 0) for p, x, y in placed)
        out += bytes([len(hits)]) + b"".join(struct.pack(">4h", *h) for h in hits)
    out += MARK
    for steps, loops in seqs:
        out += bytes([len(steps), 1, loops]) + bytes(steps)
    return out


def menus():
    for name, w, h, rgb in [
            ("/logo1.png", 120, 80, (200, 40, 40)), ("/logo3.png", 120, 80, (40, 40, 200)),
            ("/video.png", 96, 64, (30, 60, 120)), ("/psel.png", 176, 208, (20, 30, 60)),
            ("/dot.png", 6, 6, (0, 220, 0)), ("/dir.png", 48, 19, (240, 200, 0)),
            ("/m_lr.png", 128, 29, (240, 200, 0)), ("/m.png", 176, 208, (10, 20, 50)),
            ("/m_menu.png", 79, 140, (90, 140, 220)), ("/m_panel.png", 176, 40, (40, 60, 110)),
            ("/back.png", 30, 16, (160, 160, 160)), ("/soundonoff.png", 36, 17, (220, 220, 220)),
            ("/controls.png", 176, 208, (30, 50, 40)), ("/b1.png", 16, 16, (255, 120, 0)),
            ("/num.png", 88, 8, (255, 255, 255)), ("/dot_2.png", 6, 6, (0, 120, 0)),
            ("/p1.png", 16, 16, (0, 160, 255)), ("/ud_arr.png", 32, 32, (240, 200, 0)),
            ("/me.png", 64, 65, (120, 90, 60)), ("/store_bg.png", 176, 208, (40, 20, 60)),
            ("/msg_panel.png", 160, 40, (70, 70, 120)), ("/gameover.png", 176, 208, (60, 0, 0)),
            ("/num_big.png", 176, 25, (255, 230, 120)), ("/points.png", 176, 208, (0, 40, 60)),
            ("/end_bg.png", 176, 208, (0, 30, 30))]:
        png(name, w, h, rgb)
    # intro animation: one picture, sequence 0 plays eight steps once
    write("/video.b", anim([(0, 0, 96, 64)], [([(0, -48, -32)], [])], [([0] * 8, 0)]))


# aircraft: image colour, description, stat bars [0] energy [1] speed [2] fire, shot tile by fire
# level, ticks between volleys, bomb damage per tick, bomb limit, bomb flash, bomb score on a boss
AIRCRAFT = [
    ((80, 200, 255), "\u5747\u8861\u578b\u6218\u673a\uff0c\u901f\u5ea6\u4e0e\u706b\u529b\u517c\u987e\u3002",
     (4, 3, 3), (0, 0, 0), 4, 20, 3, 1, 10),
    ((255, 90, 90), "\u91cd\u88c5\u578b\u6218\u673a\uff0c\u8840\u539a\u70b8\u5f39\u591a\uff0c\u98de\u5f97\u8f83\u6162\u3002",
     (5, 2, 3), (0, 0, 0), 5, 30, 4, 0, 20),
    ((120, 255, 120), "\u8ffd\u8e2a\u578b\u6218\u673a\uff0c\u6ee1\u7ea7\u53d1\u5c04\u8ffd\u8e2a\u5bfc\u5f39\u3002",
     (3, 4, 4), (0, 0, 1), 4, 20, 2, 1, 10)]
# shot directions (x, y) in whole pixels a tick, by fire level; up to eight each
SHOTS = [[(0, -8)], [(0, -8), (-2, -8), (2, -8)], [(0, -8), (-2, -8), (2, -8), (-4, -7), (4, -7)]]


def aircraft():
    out = b""
    for n, (rgb, text, stats, tiles, interval, bomb, limit, flash, score) in enumerate(AIRCRAFT, 1):
        png("/plane%d.png" % n, 24, 24, rgb)
        png("/sel%d.png" % n, 48, 48, rgb)
        names = ["/plane%d.png" % n, text, "/bomb.b", "/bomb.png", "/sel%d.b" % n, "/sel%d.png" % n, "", "", "", ""]
        data = [0] * 112
        data[0:8] = list(stats) + list(tiles) + [interval, bomb]
        data[37:40] = [limit] * 3
        data[109], data[110] = flash, score
        cells = [0] * 48
        for level, shots in enumerate(SHOTS):
            for i, (x, y) in enumerate(shots):
                cells[16 * level + 2 * i: 16 * level + 2 * i + 2] = [x * 256, y * 256]
        out += MARK + b"".join(utf(s) for s in names) + sbytes(data, 112) + struct.pack(">48i", *cells)
        write("/sel%d.b" % n, anim([(0, 0, 48, 48)], [([(0, -24, -24)], []), ([(0, -24, -22)], [])], [([0, 1], 1)]))
    write("/g.b", out)
    # the bomb: blasts over the screen for twelve steps, its hitbox the whole play area
    png("/bomb.png", 32, 32, (255, 250, 200))
    spots = [(8, 20), (72, 40), (136, 20), (40, 90), (104, 110), (8, 150), (136, 150)]
    write("/bomb.b", anim([(0, 0, 32, 32)], [([(0, x, y) for x, y in spots], [(0, 0, 176, 190)])], [([0] * 12, 0)]))


def enemy(image, alt, health, fire, speed, script, score, eight=0):
    """SpriteSheet: two images (or eight frames named after image) and the 26-byte header"""
    header = [health, 2, 1, 1, fire, speed] + script + [0] * (16 - len(script))
    header += [0, score, 0, eight]
    return utf(image) + utf(alt) + sbytes(header, 26)


def tile(name, damage, w, h, homing=0):
    info = [damage, 0, 0, w, h, 0, 0, 0, 0, homing, 0, 10 if damage else 0]
    return utf(name) + utf("") + sbytes(info, 12)


def effect(rate, frames):
    data = [0, rate, 1, len(frames)] + [0] * 7 + [v for f in frames for v in f]
    return utf("/fx.png") + sbytes(data, 35)


STAGES = ["\u7b2c\u4e00\u5173\uff1a\u8fb9\u5883", "\u7b2c\u4e8c\u5173\uff1a\u8d64\u9053\u73af",
          "\u7b2c\u4e09\u5173\uff1a\u524d\u54e8", "\u7b2c\u56db\u5173\uff1a\u6bcd\u5de2"]


def stages():
    for name, w, h, rgb in [("/carrier.png", 24, 24, (255, 255, 0)), ("/flyer_a.png", 24, 20, (200, 0, 200)),
                            ("/flyer_b.png", 24, 20, (150, 0, 150)), ("/heavy_a.png", 32, 24, (200, 100, 0)),
                            ("/heavy_b.png", 32, 24, (160, 80, 0)), ("/shot.png", 4, 12, (255, 255, 150)),
                            ("/missile.png", 6, 10, (150, 255, 150)), ("/ebullet.png", 6, 6, (255, 60, 60)),
                            ("/bbullet.png", 8, 8, (255, 0, 120)), ("/fx.png", 96, 24, (255, 160, 0))]:
        png(name, w, h, rgb)
    for i in range(8):
        png("/tank%d.png" % i, 24, 24, (90, 110, 60))
    # types: 0 the item carrier (also the boss's hidden plane), 1 and 2 flyers that fire, 3 a
    # ground gun turning eight ways; scripts are ScriptRunner steps (0, seconds, dx, dy)
    types = [enemy("/carrier.png", "/carrier.png", 60, 0, 0, [0, 20, 0, 2], 50),
             enemy("/flyer_a.png", "/flyer_b.png", 60, 45, 3,
                   [0, 20, 0, 3, 0, 20, 1, 2, 0, 1, 0, 3, 0, 20, 0, -2], 30),
             enemy("/heavy_a.png", "/heavy_b.png", 120, 60, 2, [0, 2, 0, 1, 0, 20, 2, 1, 0, 2, 0, 1, 0, 20, -2, 1], 80),
             enemy("/tank0.png", "/tank0.png", 120, 50, 2, [0, 20, 0, 1], 100, 1)]
    tiles = [tile("/shot.png", 60, 4, 12), tile("/missile.png", 60, 6, 10, 1),
             tile("/ebullet.png", 0, 6, 6), tile("/bbullet.png", 0, 8, 8)]
    # effects: 0 a hit spark, 1 an enemy blast, 2 the player's blast, 3 the boss's bursts
    fx = [effect(2, [(0, 0, 12, 12), (12, 0, 12, 12)]),
          effect(3, [(0, 0, 24, 24), (24, 0, 24, 24), (48, 0, 24, 24)]),
          effect(3, [(0, 0, 24, 24), (24, 0, 24, 24), (48, 0, 24, 24), (72, 0, 24, 24)]),
          effect(2, [(48, 0, 24, 24), (72, 0, 24, 24)])]
    for n in range(1, 5):
        png("/bg%d.png" % n, 176, 208, (10 * n, 20 + 10 * n, 40))
        # waves (time s, type, count, dx, dy, frame, x / 2, y / 2), the last record spawns first;
        # an enemy placed above y -40 would end at once, off the screen
        waves = [(2, 1, 3, 20, -10, 0, 20, -10), (5, 1, 2, 0, -20, 1, 10, -10), (8, 3, 2, 60, 0, 0, 30, -10),
                 (11, 0, 1, 0, 0, 0, 44, -10), (14, 2, 2, 60, 0, 0, 20, -10), (17, 1, 3, 0, -10, 2, 80, -10),
                 (20, 1, 2, 0, -20, 1, 70, -10), (23, 3, 3, 40, 0, 0, 20, -10), (26, 0, 1, 0, 0, 0, 60, -10),
                 (29, 2, 1, 0, 0, 1, 20, -10), (32, 1, 4, 20, -5, 0, 14, -10)]
        payload = b"".join(sbytes(w, 8) for w in reversed(waves))
        out = MARK + utf("/bg%d.png" % n) + utf(STAGES[n - 1]) + utf("/b%d.b" % n) + struct.pack(">i", 1200)
        out += MARK + bytes([len(types)]) + b"".join(types)
        out += MARK + bytes([len(tiles)]) + b"".join(tiles)
        out += MARK + bytes([len(fx)]) + b"".join(fx)
        out += MARK + struct.pack(">h", len(payload)) + payload
        write("/c%d.b" % n, out)


def attack(kind, volleys, delay, interval, speed, aimed):
    """a boss attack entry of 28 bytes: [3] frame, [4] shot tile, [9] damage, [10..17] bullets a
    volley (-1 ends), [18] delay, [19] angle step, [20] speed, [26] kind, [27] aimed"""
    e = [0] * 28
    e[4], e[9] = 3, 1
    e[10:10 + len(volleys) + 1] = list(volleys) + [-1]
    e[18], e[19], e[20], e[26], e[27] = delay, interval, speed, kind, aimed
    return sbytes(e, 28)


def form(entry_seq, fight_seq, script, phases):
    """a boss record of 61 bytes: [0..1] picture ids, [8 + 2 id] muzzle offsets, [24] health
    index, [25] entry and [26] fighting sequence, [28..43] movement script, [44..] phases, [60]
    picture count"""
    r = [0] * 61
    r[0:2] = [0, 1]
    for i in range(3):
        r[8 + 2 * i: 10 + 2 * i] = [0, 20]
    r[25], r[26] = entry_seq, fight_seq
    r[28:28 + len(script)] = script
    r[44:44 + len(phases)] = phases
    r[60] = 2
    return sbytes(r, 61)


def bosses():
    png("/beam.png", 12, 160, (120, 220, 255))
    write("/beam.b", anim([(0, 0, 12, 160)], [([(0, -6, 0)], [(-5, 0, 10, 160)])], [([0] * 8, 0)]))
    # attacks: 0 a line of three aimed, 1 random spray, 2 circle; 123 is the beam (sub layer)
    attacks = [attack(0, [3, 3, 3], 10, 20, 3, 1), attack(1, [4, 4, 4, 4], 8, 0, 3, 1), attack(2, [12, 12], 20, 0, 2, 0)]
    for n in range(1, 5):
        png("/boss%d.png" % n, 64, 48, (200 - 30 * n, 40 * n, 90))
        layer = lambda dy: ([(0, -32, -24 + dy)], [(-28, -20 + dy, 56, 40)])
        write("/boss%d.b" % n, anim([(0, 0, 64, 48)], [layer(0), layer(2)],
                                    [([0, 1] * 3, 0), ([0, 1], 1), ([1, 0] * 2, 0), ([1, 1, 0, 0], 1)]))
        # in from the top left, then back and forth at y 50 (opcode 6 moves to a point, 3 repeats)
        script = [6, 1, 88, 50, 6, 1, 30 + 5 * n, 50, 6, 1, 146 - 5 * n, 50, 3, 1]
        rows = [form(0, 1, script, [n % 3, 30, 123, 30, (n + 1) % 3, 30, -1]),
                form(2, 3, script, [(n + 2) % 3, 20, n % 3, 20, 123, 20, -1])]
        # SceneData header: record rows, entries, top speed 3 and speed step 1 of the script, the
        # beam's offset (x, y) per form, then the effect of the death bursts (3), the beam's
        # damage (1), the effect of the bomb bursts (3), the effect ring between forms (2), points
        head = bytes([len(rows), len(attacks), 3, 1]) + sbytes([0, 20, 0, 20], 4)
        head += bytes([3, 1, 3, 2]) + struct.pack(">h", 5000 * n)
        write("/b%d.b" % n, MARK + utf("/boss%d.b" % n) + utf("/boss%d.png" % n) + utf("/beam.b")
              + utf("/beam.png") + head + MARK + b"".join(attacks) + MARK + b"".join(rows))


def link_data(res):
    """Server link data: player id, slow-reply items, name table and encoded zones."""
    key = b"ifNBSDOxvdGAM0sCW3hcwD9Nhl4bXSUb3ydOMKFbmUqbezZfI8"  # paid-content key, 50 bytes

    # digits only, no newline (IdFile)
    write("ID.txt", b"3107")
    # int count, then UTF strings in triples: lowest level, highest level, reply text (LevelTimer)
    items = ["1", "1", "rnk0,Ace,1,1000,Bee,1,500",
             "2", "9", "rnk0,Ace,9,9000,Bee,5,5000,Cub,2,2000"]
    write("smpak.res", struct.pack(">i", len(items)) + b"".join(utf(s) for s in items))
    # [size, ...][limit, ...] then [zone id, resource] (GameLoader)
    zones = [(1, "/zone1.dat", b"ZONE 1 PLAINS"), (2, "/zone2.dat", b"ZONE 2 HILLS")]
    write("names.txt", ("[7,size][3,limit]" + "".join(
        "[%d,%s]" % (i, name) for i, name, _ in zones)).encode("utf-8"))
    # int length, then the bytes XOR-encoded with the key (ServerLink "res" reply)
    for _, name, plain in zones:
        write(name, struct.pack(">i", len(plain)) + bytes(
            c ^ key[i % 50] for i, c in enumerate(plain)))


if __name__ == "__main__":
    menus()
    aircraft()
    stages()
    bosses()
    link_data(RES)
