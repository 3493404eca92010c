#!/usr/bin/env python3
"""Writes the placeholder resources of the game into src/main/resources.

Standard library only. Every resource is the plainest form its reader accepts:
blank art, short placeholder texts, minimal flat maps. Run from anywhere:

    python3 tools/make_resources.py

Formats (all big-endian, as read by java.io.DataInputStream):
- Bin container (com.dralatec.bin.ImageBin), file "/<name>" without suffix:
  u8 key, u16 count+key, count x s32 (offset + i*key), then the entry bytes
  (preloaded bytes are read minus key). Entry i spans offsets[i]..offsets[i+1],
  so the last offset is an end marker. The key written here is 0.
  A bin opened as ImageBin(name, n, cache) preloads entries 0..n-1, so it gets
  exactly n entries plus the end marker.
- PNG entries: 8-bit indexed PNG with a PLTE chunk (PngEditor recolours the
  palette in place), index 0 either transparent (tRNS) or a flat colour.
- Sprite group (SpriteSet.readSprites, bins role/enemy/gui): u8 pieces,
  u16 frame width, u16 frame height, s16 anchor x, s16 anchor y, then per piece
  u16 image (bits 12-14 transform), u8 sheet kind, s16 x, s16 y.
  Placeholders have no pieces (nothing to draw) and a 24x24 box anchored at
  the bottom centre.
- Text (TextResource): u16 lines, lines x u8 length in chars, s32 byte count,
  UTF-8 text.
- Sine table (GameScreen.loadTriangleTables): 91 u16 sin(i)*1000, 90 u16
  tan(i)*1000.
- Map layer (TileLayer.loadCells): u8 cells, u16 width, u16 height, s32 colour,
  cells x {u16 tile, u8 sheet, s8 group (-1: none, else s8 sub), s16 x, s16 y},
  u16 tile entries, [s8 cell w, s8 cell h, entries x {s16 pos, s16 tile, u8 sheet}].
- Attributes (loadAttributes): u8 present, u16 rows, u16 cols, u16 n,
  n x {u16 cell, u8 value}.   Events (loadCollision): u8 present, u16 rows,
  u16 cols, u16 n, n x {u16 cell, u16 type, u8 sub}.
- Sound "/<name>.b": u8 format (0 wav, 1 midi, 2 amr, 3 mp3) then the media.

"/_bb" is deliberately not made.
"""

import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir,
                    "src", "main", "resources")
ROOT = os.path.normpath(ROOT)

TRANSPARENT = None

# Level geometry shared by every map layer: 30 x 10 cells of 24 pixels.
CELL = 24
COLS = 30
ROWS = 10
SKY = 0x6088C8
GROUND = 0x806040
GROUND_SHEET = 110      # TileLayer.tileSheet10 = map_pic_10, loaded for every world but 5
GROUND_ATTR = 1         # attribute value 1 is solid ground


# ---------------------------------------------------------------- PNG

def _chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def png(width, height, colour=TRANSPARENT):
    """Indexed 8-bit PNG of one palette entry: transparent, or a flat colour."""
    rgb = 0 if colour is None else colour
    raw = b"".join(b"\x00" + b"\x00" * width for _ in range(height))
    out = b"\x89PNG\r\n\x1a\n"
    out += _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += _chunk(b"PLTE", bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]))
    if colour is None:
        out += _chunk(b"tRNS", b"\x00")
    out += _chunk(b"IDAT", zlib.compress(raw, 9))
    out += _chunk(b"IEND", b"")
    return out


# ---------------------------------------------------------------- containers

def bin_file(entries, key=0):
    """ImageBin container; entries is a list of byte strings."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = struct.pack(">BH", key, len(offsets) + key)
    head += b"".join(struct.pack(">i", off + i * key) for i, off in enumerate(offsets))
    body = bytes((b + key) & 255 for b in b"".join(entries)) if key else b"".join(entries)
    return head + body


def image_bin(count, size=(CELL, CELL), special=None):
    special = special or {}
    out = []
    for i in range(count):
        w, h, c = special.get(i, (size[0], size[1], TRANSPARENT))
        out.append(png(w, h, c))
    return bin_file(out)


def text(lines):
    data = "".join(lines)
    out = struct.pack(">H", len(lines))
    for line in lines:
        assert len(line) < 256
        out += struct.pack(">B", len(line))
    raw = data.encode("utf-8")
    return out + struct.pack(">i", len(raw)) + raw


def placeholder_text(count):
    return text(["text %d" % i for i in range(count)])


def trig_tables():
    out = b""
    for i in range(91):
        out += struct.pack(">H", int(round(1000 * math.sin(math.radians(i)))))
    for i in range(90):
        out += struct.pack(">H", min(65535, int(round(1000 * math.tan(math.radians(i))))))
    return out


def group(frame_w=CELL, frame_h=CELL, anchor_x=CELL // 2, anchor_y=CELL):
    return struct.pack(">BHHhh", 0, frame_w, frame_h, anchor_x, anchor_y)


def layer(sheet=GROUND_SHEET):
    """One flat level: sky colour, a ground row of tile 0 of the sheet (map_pic_10 by default) on the bottom row."""
    out = struct.pack(">BHHi", 1, COLS * CELL, ROWS * CELL, SKY)
    # one plain cell (type 0) so the layer's tile grid is drawn; tile 0 of the sheet
    out += struct.pack(">HBbhh", 0, sheet, -1, 0, 0)
    ground = [(ROWS - 1) * COLS + c for c in range(COLS)]
    out += struct.pack(">H", len(ground)) + struct.pack(">bb", CELL, CELL)
    for pos in ground:
        out += struct.pack(">hhB", pos, 0, sheet)
    return out


def attributes():
    ground = [(ROWS - 1) * COLS + c for c in range(COLS)]
    out = struct.pack(">BHHH", 1, ROWS, COLS, len(ground))
    for pos in ground:
        out += struct.pack(">HB", pos, GROUND_ATTR)
    return out


def events():
    return struct.pack(">BHHH", 1, ROWS, COLS, 0)


def wav_silence(samples=800, rate=8000):
    data = b"\x80" * samples
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


# ---------------------------------------------------------------- resources

def build():
    files = {}

    # raw: texts and the sine table, opened by GameController.loadStage and GameCanvas.loadText
    # entries the code does not open are empty text tables (0 lines), so any
    # entry read as a TextResource parses cleanly
    raw = [text([])] * 22
    raw[0] = b""                     # preloaded by ImageBin("raw", 1, 0), never read
    raw[1] = placeholder_text(3)     # helpText, menu "help" pages
    raw[2] = text(["x:text 0"])      # screenPicA, the cut-scene script: one dialogue line
    raw[3] = placeholder_text(6)     # bossMusic, suit texts read at SUIT_PARAMS (up to 5)
    raw[4] = placeholder_text(20)    # endMusic, the twenty collection texts
    raw[17] = placeholder_text(3)    # introText, menu "about" pages
    raw[19] = placeholder_text(7)    # menuList: world 0-4, bonus texts 5-6
    raw[20] = placeholder_text(24)   # textData: dialogs up to 23, shop lines 5..16
    raw[21] = trig_tables()
    files["raw"] = bin_file(raw)

    digits = (110, 12, TRANSPARENT)  # divides into 10 or 11 glyphs
    panel = (160, 120, TRANSPARENT)
    files["load"] = image_bin(8)
    files["gui_pic_01"] = image_bin(13)
    files["gui_pic_07"] = image_bin(11)
    files["gui_pic_08"] = image_bin(37)
    files["gui_pic_09"] = image_bin(123, special={8: panel, 89: panel, 63: digits})
    files["enemy_pic_01"] = image_bin(47, special={37: digits, 38: digits})
    files["enemy_pic_02"] = image_bin(80)
    # gui_pic_02..06 (SpriteSet.sheet72..76) and enemy_pic_03..05 (sheet83..85): the entries the code draws
    for name, count in (("gui_pic_02", 1), ("gui_pic_03", 3), ("gui_pic_04", 1), ("gui_pic_05", 1),
                        ("gui_pic_06", 1), ("enemy_pic_03", 1), ("enemy_pic_04", 1), ("enemy_pic_05", 112)):
        files[name] = image_bin(count)
    files["role_pic"] = image_bin(215)

    # tile sheets 101..110 of TileLayer.selectSheet that the level loader opens
    files["map_pic_02"] = image_bin(15)
    files["map_pic_03"] = image_bin(58)
    files["map_pic_04"] = image_bin(54)
    files["map_pic_05"] = image_bin(63)
    files["map_pic_10"] = image_bin(18, special={0: (CELL, CELL, GROUND)})
    files["map_pic_08"] = image_bin(1, special={0: (CELL, CELL, GROUND)})

    # layer bins: every layer index is the same flat level
    for name, count in (("map_2", 17), ("map_4", 12), ("map_5", 13),
                        ("map_1", 3), ("map_3", 15), ("map_6", 14)):
        files[name] = bin_file([layer()] * count)
    files["map_7"] = bin_file([layer(108)] * 15)   # world 5 loads map_pic_08 (sheet 108), not map_pic_10
    files["map_attr"] = bin_file([attributes()] * 26)
    files["map_event"] = bin_file([events()] * 26)

    # sprite groups (SimpleGroups): entry count = the maxCount the game passes
    files["role"] = bin_file([group()] * 141)
    files["enemy"] = bin_file([group()] * 159)
    files["gui"] = bin_file([group()] * 124)

    sound = b"\x00" + wav_silence()
    for name in ("01", "02", "03", "04", "05", "06", "07", "l_1", "l_3", "l_4"):
        files[name + ".b"] = sound

    files["menu.png"] = png(40, 14, 0xE0C040)
    files["logo/hotG.png"] = png(22, 20, 0xC04040)   # two 22x10 frames, one above the other
    files["logo/last.png"] = png(176, 208, 0x202040)
    return files


def main():
    files = build()
    for name, data in sorted(files.items()):
        path = os.path.join(ROOT, *name.split("/"))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), ROOT))


if __name__ == "__main__":
    main()
