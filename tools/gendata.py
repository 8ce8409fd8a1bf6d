#!/usr/bin/env python3
"""Writes the resources the game reads into src/main/resources (placeholder pictures, tables, texts).
ResourceBin = u8 bias (0), u16 count, count x s32 offsets, data. Run from anywhere."""
import os, re, struct, zlib
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
DATA, OUT = os.path.join(ROOT, 'tools', 'data'), os.path.join(ROOT, 'src', 'main', 'resources')

def png(w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

def utf(s):
    b = s.encode('utf-8'); assert b'\0' not in b and len(b) < 65536
    return struct.pack('>H', len(b)) + b

def binfile(entries):
    offs, pos = [], 0
    for e in entries: offs.append(pos); pos += len(e)
    offs.append(pos)  # count = entries + 1: the last offset ends the data
    return struct.pack('>BH', 0, len(offs)) + b''.join(struct.pack('>i', o) for o in offs) + b''.join(entries)

def write(name, data):
    path = os.path.join(OUT, name); os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

def main():
    # LogoCanvas splash pictures (all must exist)
    for n in ['gameLogo', 'bg', 'logo0', 'logo1', 'logo2', 'logo3', 'logo4', 'logo5', 'logo51', 'logo52', 'soundAsk']:
        write('logo2/%s.png' % n, png(16, 16, (0, 0, 0) if n == 'bg' else (200, 160, 40)))
    write('database', binfile([]))  # header only; tables are the separate /database_NNN files
    write('load', binfile([png(8, 8, (255, 255, 255))] * 8))  # LoadingScreen reads 8 frames

    # database_NNN: one writeUTF of the non-empty rows joined by "\n"
    for f in sorted(os.listdir(DATA)):
        m = re.match(r'database_(\d{3})\.txt$', f)
        if m:
            rows = [r.rstrip('\r') for r in open(os.path.join(DATA, f), encoding='utf-8').read().split('\n')]
            write('database_' + m.group(1), utf('\n'.join(r for r in rows if r)))

    # txt_*: entry k = writeUTF(line k+1), "\n" written as backslash-n in the source
    for t in ['story', 'tip', 'context']:
        p = os.path.join(DATA, 'txt_%s.txt' % t)
        lines = open(p, encoding='utf-8').read().split('\n') if os.path.exists(p) else []
        while lines and lines[-1] == '': lines.pop()
        write('txt_' + t, binfile([utf(l.rstrip('\r').replace('\\n', '\n')) for l in lines] or [utf('')]))

    # sprite bins of ImageTable: (frames, w, h) per id; frame overrides {index: (w, h)}
    src = open(os.path.join(ROOT, 'src/main/java/unnamed/ImageTable.java'), encoding='utf-8').read()
    ids = [int(x) for x in re.search(r'imageIds = new int\[\]\{(.*?)\}', src).group(1).split(',')]
    names = re.findall(r'"(\w+)"', re.search(r'imageNames = new String\[\]\{(.*?)\}', src).group(1))
    special = {85: (16, 16, 16, {0: (100, 8), 1: (100, 8), 2: (32, 32), 3: (77, 9), 5: (77, 9), 6: (60, 14), 7: (66, 9)}),
               75: (64, 16, 16, {0: (8, 8), 1: (8, 8), 12: (40, 16), 19: (40, 16), 41: (202, 12), 52: (40, 16)}),
               72: (32, 8, 8, {}), 74: (32, 160, 48, {}), 88: (32, 120, 32, {}), 11: (32, 16, 28, {}),
               73: (32, 24, 32, {4: (32, 8), 5: (32, 8), 6: (32, 8), 7: (32, 8)}), 76: (32, 48, 16, {}), 77: (32, 8, 8, {}), 78: (32, 12, 12, {})}
    for bid, name in zip(ids, names):
        if bid <= 5: n, w, h, over = 64, 16, 16, {}  # map tiles
        elif bid in special: n, w, h, over = special[bid]
        elif 41 <= bid <= 46: n, w, h, over = 32, 32, 40, {}  # monsters and bosses
        elif bid < 60: n, w, h, over = 32, 16, 24, {}
        else: n, w, h, over = 32, 16, 16, {}
        col = ((bid * 53) % 200 + 40, (bid * 97) % 200 + 40, (bid * 31) % 200 + 40)
        write(name, binfile([png(*over.get(k, (w, h)), tuple((c + 40 * k * (bid <= 5)) % 256 for c in col)) for k in range(n)]))


if __name__ == '__main__':
    main()
