#!/usr/bin/env python3
"""Packs the game's data set into the resource files the game reads.

Reads data/tables.txt, data/images.txt and data/music.txt and writes src/main/resources:
  - tables: a container of short tables (XConnection.readResource / decodeShorts),
  - image packs: a container whose entry 0 holds PNG chunks without signature and IEND
    (XConnection.loadImages), and plain PNG files (Image.createImage),
  - one short MIDI file per music track.
Run from the project root: python3 tools/pack.py
"""
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def u24(v):
    # readBigEndian reads its 3-byte fields least significant byte first
    return bytes([v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff])


def container(entries):
    data = b''.join(entries)
    out = u24(len(entries) + 1)
    off = 0
    out += u24(0)
    for e in entries:
        off += len(e)
        out += u24(off)
    return out + data


def shorts(values):
    out = bytearray()
    for v in values:
        if -127 <= v <= 127:
            out += struct.pack('b', v)
        else:
            out += b'\x80\x10\x01' + struct.pack('>h', v)
    return bytes(out)


def table(rows):
    """Rows of equal length pack as a grid, others as row lengths followed by the rows."""
    h = len(rows)
    if h and all(len(r) == len(rows[0]) for r in rows):
        w = len(rows[0])
        return struct.pack('>I', h << 16 | w) + shorts([v for r in rows for v in r])
    total = sum(len(r) for r in rows)
    return struct.pack('>I', h << 16 | 0x8000 | total) + shorts([len(r) for r in rows] + [v for r in rows for v in r])


def chunk(kind, data):
    return kind, data, struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png_chunks(w, h, fill, rects):
    """An indexed image: a plain fill (or transparent) with plain filled rectangles on it."""
    colors = []
    def index(c):
        if c not in colors:
            colors.append(c)
        return colors.index(c)
    base = index(fill)
    px = [[base] * w for _ in range(h)]
    for x, y, rw, rh, c in rects:
        i = index(c)
        for yy in range(y, min(h, y + rh)):
            for xx in range(x, min(w, x + rw)):
                px[yy][xx] = i
    pal = b''.join(bytes.fromhex('000000' if c == 'none' else c) for c in colors)
    trns = bytes(0 if c == 'none' else 255 for c in colors)
    raw = b''.join(b'\x00' + bytes(r) for r in px)
    return [chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)), chunk(b'PLTE', pal),
            chunk(b'tRNS', trns), chunk(b'IDAT', zlib.compress(raw, 9))]


TYPES = {b'IHDR': 1, b'PLTE': 2, b'tRNS': 3, b'IDAT': 4}


def image_pack(chunks):
    out = bytes([1, len(chunks)])
    for kind, data, crc in chunks:
        out += struct.pack('>H', len(data)) + bytes([TYPES[kind]]) + data + crc
    return container([out])


def png_file(chunks):
    out = b'\x89PNG\r\n\x1a\n'
    for kind, data, crc in chunks + [chunk(b'IEND', b'')]:
        out += struct.pack('>I', len(data)) + kind + data + crc
    return out


def midi(note):
    track = bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def lines(name):
    """The file's lines without comments; '%repeat N' ... '%end' gives its lines N times."""
    out, stack = [], []
    for raw in open(os.path.join(ROOT, 'data', name), encoding='utf-8'):
        line = raw.split('#', 1)[0].rstrip()
        if not line.strip():
            continue
        if line.startswith('%repeat'):
            stack.append((int(line.split()[1]), out))
            out = []
        elif line.startswith('%end'):
            times, outer = stack.pop()
            out = outer + out * times
        else:
            out.append(line)
    return out


def read_tables():
    """%file starts a resource, %grid names a map drawn with '.' (free) and 'x' (blocked),
    @ starts an entry (@N: N copies), '@ grid name' takes a grid; a row '*N' repeats N times,
    '.' is an empty row."""
    files, grids = {}, {}
    current, grid = None, None
    for line in lines('tables.txt'):
        word = line.split()
        if word[0] == '%file':
            current, grid = files.setdefault(word[1], []), None
        elif word[0] == '%grid':
            grid = grids.setdefault(word[1], [])
        elif word[0].startswith('|'):
            grid.append([0 if ch == '.' else 1 for ch in line.strip()[1:]])
        elif word[0].startswith('@'):
            grid = None
            count = int(word[0][1:] or 1)
            rows = grids[word[2]] if len(word) > 2 and word[1] == 'grid' else []
            current.extend([rows] * count)
        else:
            rows = current[-1]
            times = int(word[-1][1:]) if word[-1].startswith('*') else 1
            values = [] if word[0] == '.' else [int(v) for v in word if not v.startswith('*')]
            for _ in range(times):
                rows.append(list(values))
    return files, grids


def main():
    files, grids = read_tables()
    for path, entries in files.items():
        write(path, container([table(rows) for rows in entries]))
    for line in lines('images.txt'):
        word = line.split()
        kind, path = word[0], word[1]
        if kind == 'map':
            # a map's floor: the free and blocked cells of its grid, 8 pixels each
            g, free, wall = grids[word[2]], word[3], word[4]
            rects = [(x * 8, y * 8, 8, 8, wall) for y, r in enumerate(g) for x, v in enumerate(r) if v]
            chunks = png_chunks(len(g[0]) * 8, len(g) * 8, free, rects)
            kind = 'pack'
        else:
            w, h, fill = int(word[2]), int(word[3]), word[4]
            nums = word[5:]
            rects = [(int(nums[i]), int(nums[i + 1]), int(nums[i + 2]), int(nums[i + 3]), nums[i + 4])
                     for i in range(0, len(nums), 5)]
            chunks = png_chunks(w, h, fill, rects)
        write(path, image_pack(chunks) if kind == 'pack' else png_file(chunks))
    for line in lines('music.txt'):
        track, note = line.split()
        write('/%s.mid' % track, midi(int(note)))


if __name__ == '__main__':
    sys.exit(main())
