#!/usr/bin/env python3
"""Writes the game data into src/main/assets in its plainest form (see mojo/DataReader.java).

Run from the repository root: python3 tools/make_assets.py
Images are solid-colour PNGs, sounds short silent WAVs, texts short placeholders.
"""
import os, struct, zlib
import level_data  # the campaign, a level and its battle (tools/level_data.py)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


class Enc:
    """Big-endian data plus the flag bits that readBit/readBits take (one stream per file)."""
    def __init__(self):
        self.data, self.bits = bytearray(), []

    def b(self, v): self.data += struct.pack('>b' if v < 128 else '>B', v); return self
    def h(self, v): self.data += struct.pack('>h' if v < 32768 else '>H', v); return self
    def i(self, v): self.data += struct.pack('>i', v); return self
    def f(self, v): self.data += struct.pack('>f', v); return self

    def s(self, t):
        t = t.encode(); self.h(len(t)); self.data += t; return self

    def n(self, v):  # compact int: 7 bits a byte, high groups first, top bit = more follows
        g = [v & 127]
        while v > 127: v >>= 7; g.insert(0, v & 127 | 128)
        self.data += bytes(g); return self

    def hs(self, a): self.n(len(a)); [self.h(x) for x in a]; return self   # readShortArray
    def fs(self, a): self.n(len(a)); [self.f(x) for x in a]; return self   # readFloatArray
    def ss(self, a): self.n(len(a)); [self.s(x) for x in a]; return self   # readStringArray

    def bit(self, *v): self.bits += [int(x) for x in v]; return self       # readBit / readBits

    def words(self):  # readIntArray of the flag bits: bit k is bit k&31 of word k>>5
        w = [0] * ((len(self.bits) + 31) // 32)
        for k, x in enumerate(self.bits): w[k >> 5] |= x << (k & 31)
        e = Enc().n(len(w)); [e.i(x - (1 << 32) if x >> 31 else x) for x in w]; return e.data


def put(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f: f.write(data)


def png(name, rgb, w=16, h=16):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(name, samples=80):
    d = b'\0\0' * samples
    put(name, b'RIFF' + struct.pack('<I', 36 + len(d)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16)
        + b'data' + struct.pack('<I', len(d)) + d)


def colour(k):  # a distinct colour per image
    return ((k * 97) % 256, (k * 57 + 80) % 256, (k * 151 + 160) % 256)


def hash_text(t):  # RuntimeBase.hashString, as signed 64-bit
    m = lambda v: (v + (1 << 63)) % (1 << 64) - (1 << 63)
    acc = -1431655766
    for k, c in enumerate(map(ord, t)):
        acc = m(acc ^ (acc << 7) ^ (c * (acc >> 3))) if k % 2 == 0 else m(acc ^ -1 ^ ((c + (acc << 11)) ^ (acc >> 5)))
    return acc


def translations():  # res/nls ids, res/nls_en texts (English maps the menu words to themselves)
    words = ['START', 'PREMIUM', 'OPTIONS', 'ABOUT', 'EXIT', 'BACK']
    os.makedirs(os.path.join(OUT, 'res'), exist_ok=True)
    e = Enc().i(0x4E4C5331).i(1).h(len(words))
    for t in words: e.data += struct.pack('>q', hash_text(t))
    put('res/nls', e.data)
    e = Enc().i(0x4E4C5378).i(1).h(len(words)); [e.s(t) for t in words]
    put('res/nls_en', e.data)


def string_groups():  # 4100: 80 groups of 4 short texts (73: the reset and quit question)
    groups = [['T%d.%d' % (g, k) for k in range(4)] for g in range(80)]
    groups[73] = ['ARE YOU SURE?']  # the reset and quit dialogs bring their own NO and YES
    # the other groups the code reads for a text on a screen: the battle's concede button (24) and
    # the airship's name in its status box (45), the store's messages (48 connecting, 49 requesting,
    # 51 unavailable, 71 thanks by tier), the tier message on the map (72, by tier) and the sign-in
    # dialog (76: caption, entry)
    groups[24] = ['CONCEDE']
    groups[45] = ['Airship']
    groups[48] = ['Connecting to the store...']
    groups[49] = ['Requesting the purchase...']
    groups[51] = ['The store is not available.']
    groups[71] = ['Thank you! Tier %d is yours.' % k for k in (1, 2, 3, 4)]
    groups[72] = ['Tier %d: more levels to play.' % k for k in (1, 2, 3, 4)]
    groups[76] = ['Sign in to keep your progress in the cloud.', 'SIGN IN']
    for g, texts in level_data.WORDS.items(): groups[g] = texts  # the campaign's words
    e = Enc().h(80); [e.b(len(g)) for g in groups]; [e.s(t) for g in groups for t in g]
    put(4100, e.data)


# tile sets: name, first page asset, tiles (16x16 on one 128x128 page)
TILESETS = [('image', 1100, 64), ('sprite', 1101, 8), ('figure', 1102, 8), ('particles', 1103, 8), ('font', 1104, 8)]


def tile_sets():  # 4096
    e = Enc().h(len(TILESETS)); e.data += bytes(len(TILESETS) * 2 + 2)
    for name, page, tiles in TILESETS:
        e.s(name).h(page).h(1).h(128).h(128).h(tiles)
        for t in range(tiles): e.h(0).h(t % 8 * 16).h(t // 8 * 16).h(16).h(16)
        png(str(page) + '.png', colour(page), 128, 128)
    put(4096, e.data)


def figures(count=512):  # 4097: skeletons of one row (frame) and one part (tile 0, no optional fields)
    # but level_data.MOUNT: two rows, one frame span over them, its part on tile 1, whose outline of
    # four points makes it the mount track; tile 1's origin (8, -8) is where the barrel sits
    m = level_data.MOUNT
    e = Enc().h(0).n(count * 9 // 32 + 1); e.data += bytes((count * 9 // 32 + 1) * 4)  # flag bits all 0
    e.i(0).i(count).i(0).i(count + 1).i(0).h(2).h(1).i(0).i(0).i(0)  # part total, row total, rows 2, stride 1
    e.hs([]).fs([]).hs([]).hs([]).n(0).hs([0, 1, 0, 2])  # sections of one row and of two rows
    e.n(count * 2)  # partBounds: the section, no frames; the mount: its section, frames at rows 0 and 2
    for k in range(count): e.data += struct.pack('>ii', *((2 << 24 | 2, 2 << 24 | 2) if k == m else (2 << 24, 0)))
    e.hs([0, 0, 16, 0, 16, 16, 0, 16]).h(1).h(1).i(4 << 24)  # tile 1's outline: four points from 0
    e.h(0).h(0).h(1).h(1).i(8 << 16 | -8 & 0xffff).h(count)  # tile 1's origin
    for k in range(count): e.h(0).h(0).h(0).h(1 + (k == m)).h(1).h(k == m).h(0).h(0)  # ids, rows, parts; part: tile, x, y
    put(4097, e.data)


def fonts():  # 4098: 11 platform-drawn fonts (DefaultMetricFont, type 7), by text size in pixels
    sizes = [16, 36, 28, 22, 12, 16, 16, 20, 20, 20, 28]
    e = Enc().h(len(sizes)); [e.h(7) for _ in sizes]
    r = Enc()
    for px in sizes: r.b(px).bit(0, 0, 0, 0, 0).h(0)
    put(4098, e.data + r.words() + r.data)


def font_registry(e):  # type 8: slots 1..7 -> Font.fonts index
    e.h(1).ss([]).h(7)
    for slot, font in enumerate([1, 2, 3, 0, 4, 5, 6], 1): e.h(font).b(slot)


def particles(count=128):  # 4110: particle effects without frames (first, last frame, -, emitters)
    e = Enc().h(0).n(0).h(0).h(0).hs([]).fs([]).hs([]).hs([]).n(0).h(0).h(count)
    e.data += bytes(6 * count)
    put(4110, e.data)


def sprite_batches(count=32):  # 4112: batches of 4 cells (x, y, tile, origin x, y, unused), no points, no names
    e = Enc().h(count); e.data += bytes(count * 2 + 2)
    for k in range(count):
        e.h(0).h(4); [e.h(16 * c).h(0).h(c).h(8).h(8).h(0) for c in range(4)]; e.h(0).h(0)
    put(4112, e.data)


def images():
    for k in [1035, 1054, 1056, 1057, 1058, 1059, 1060, 1061, 1062, 1063]: png(str(k) + '.png', colour(k))


def sounds():
    for k in range(3072, 3220): wav(str(k) + '.wav')


def menu_entries():
    """(index, type, data, bits) of the object table entries the start and the menus read."""
    E = []
    add = lambda i, t: E.append((i, t, Enc())) or E[-1][2]
    font_registry(add(5, 8))
    for i in (6, 7): add(i, 3).hs([0, 30]).n(2).f(0).f(1).b(1).b(1)  # curves 0 -> 1 over 30 frames
    add(8, 12).bit(0).s('ABOUT').s('1.0').s('AUTHOR').h(1)  # about screen: title, version, author, one row,
    E[-1][2].bit(1, 1).s('WEB SITE').b(1).s('http://localhost/')  # a link: flag 0x100, link style, its URL
    add(9, 13).h(0)                                       # yes/no
    add(10, 14).ss(['BUY', 'LATER'])                      # trial purchase
    add(11, 15).s('').s('').i(1).s('a').i(1062).s('GAME').s('TEXT').s('http://localhost/')  # carousel
    e = add(12, 106).h(3)                                 # store tiers (the d-pad steps through three cards)
    for k in (1, 2, 3): e.b(k).s('TIER %d' % k).s('TEXT').i(-1)  # level, title, text, colour
    products = ['trial', 'nuclear_strike', 'tier1', 'tier2', 'tier3', 'tier21', 'tier31', 'tier32']
    add(13, 9).ss(products).ss(products)                  # products: names, SKUs
    for i in (20, 21, 22): add(i, 69).h(1063).ss(['STORY %d' % i])  # story screens
    add(283, 68).hs([1058]).i(1).n(1).i(0).h(0)           # menu backdrop: image, speed, bands, no sprites
    add(285, 111).bit(0).h(1).h(3072).bit(1).h(100)       # music channel: one track at volume 100/100
    for i in range(561, 629): add(i, 112).bit(0, 0).h(1).h(3073 + i - 561).bit(0)  # sound effects (3072 is the music's)
    return [(i, t, e.data, e.bits) for i, t, e in E]


def object_table(count=800):  # 4099; every index without an entry gets the UI globals (type 16, no data)
    entries = {i: (t, d, b) for i, t, d, b in menu_entries() + level_data.level_entries(Enc)}
    count = max(count, max(entries) + 1)
    e, r = Enc().h(count), Enc()
    for k in range(count):
        t, d, b = entries.get(k, (16, b'', []))
        e.h(t); r.data += d; r.bits += b
    put(4099, e.data + r.words() + r.data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for step in [translations, string_groups, tile_sets, figures, fonts, particles, sprite_batches, images, sounds, object_table]:
        step()
