#!/usr/bin/env python3
"""Writes the level maps src/main/resources/map and src/main/resources/map_attr (MapLayer reads them).

Both are ResourceBins with bias 0: u8 bias, u16 count, count x s32 offsets, data; the last offset
ends the data. Entry s of /map is scene slot s:
  u8 cellWidth, u8 cellHeight, u16 columnCount, u16 rowCount,
  u8 L, L x u16 layer ref (0x8000 | slot: the scene draws itself),
  rowCount*columnCount x u8 tile frame (row by row; 255 = nothing) in bin map_pic_0<mapId>,
  u16 K, K x 6 x s16 object row (x, y, kind, param, subtype, facing).
Entry mapId + s of /map_attr: rowCount*columnCount x s8 collision code (-1 = empty).
Table 12 maps every level to mapId 0, first scene 0, but level 6 to first scene 4; scenes 0-5
(level 4 has 4 scenes, a new game starts in scene 1) are all the same stage. Run from anywhere."""
import os, struct

from gendata import binfile

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
CELL = 16
SCENES = 6

# Collision codes (GameWorld collideWithMap/walk/moveOnSlope):
#   . -1 empty   = 1 ground (one-way)   # 99 wall
#   8 foot, 4 middle, 9 top of a slope rising toward +x
#   a top, 6 middle, b foot of a slope falling toward +x
#   T 32 ladder top, H 33 ladder middle, L 31 ladder bottom
CODES = {'.': -1, '=': 1, '#': 99, '8': 8, '4': 4, '9': 9, 'a': 10, '6': 6, 'b': 11, 'T': 32, 'H': 33, 'L': 31}
# Tile frames of map_pic_00: 0 ground, 1 wall, 2 rising slope, 3 falling slope, 4 ladder.
FRAMES = {'.': 255, '=': 0, '#': 1, '8': 2, '4': 2, '9': 2, 'a': 3, '6': 3, 'b': 3, 'T': 4, 'H': 4, 'L': 4}

# 80 x 15 cells. The walking surface is mid-cell (surfaceOffset = 8): the floor of row 13 is at y 216.
#           0         1         2         3         4         5         6         7
#           01234567890123456789012345678901234567890123456789012345678901234567890123456789
STAGE = ['................................................................................',  # 0
         '................................................................................',  # 1
         '................................................................................',  # 2
         '................................................................................',  # 3
         '................................................................................',  # 4
         '................................................................................',  # 5
         '................................................................................',  # 6
         '................................................................................',  # 7
         '..===T===.......................................................................',  # 8 ledge, ladder top
         '#....H.........====.............................................................',  # 9 one-way platform; wall 9-12
         '#....H..........................................................................',  # 10
         '#....H......9============a......................................................',  # 11 upper floor
         '#....H.....4..............6.....................................................',  # 12
         '=====L====8................b======.....=========...=============================',  # 13 floor, pits 34-38, 48-50
         '##################################.....#########...#############################']  # 14

# Object rows: x, y, kind, param, subtype, facing (GameWorld load steps 5-9, createPlatforms).
# Fighters and monsters snap their feet to the surface of the grid row holding y + offsetY
# (fighters offsetY 0, monsters 40); markers, pickups and platforms are placed top-left as given.
OBJECTS = [
    (24, 200, 0, -1, 0, 0),      # start marker, new game / jump (hero at x 32, feet 216)
    (24, 200, 0, 1, 0, 0),       # start marker, next scene / respawn
    (48, 200, 21, 0, 0, 0),      # save sign: touching it sets the checkpoint, key 5 saves
    (56, 120, 20, 0, 0, 0),      # pickups, subtypes 0..7 (Enemy.init(sub + 1)), 12x12
    (120, 120, 20, 0, 1, 0),
    (136, 200, 1, -1004, 0, 0),  # script trigger: script block 4 (hidden unless tutorial mode)
    (264, 136, 20, 0, 2, 0),     # on the one-way platform
    (344, 168, 20, 0, 3, 0),
    (360, 176, 3, 48, 0, 0),     # fighter, patrol 48, upper floor (feet 184)
    (480, 200, 20, 0, 4, 0),
    (560, 216, 13, 1016, 0, 0),  # moving platform 48x16 over pit 1 (x 544..623), x patrol 16
    (680, 200, 11, 0, 0, 0),     # hazard
    (720, 176, 4, 64, 2, 0),     # monster (Monster kind 3), patrol 64 (feet 216)
    (768, 216, 18, 0, 4, 0),     # crumbling platform 48x16 over pit 2 (x 768..815), Platform kind 5
    (840, 200, 20, 0, 5, 0),
    (900, 200, 20, 0, 6, 0),
    (944, 200, 26, 0, 0, 0),     # tip marker: Item kind 26, tip 15 on level 0 past x 910
    (1000, 208, 3, 48, 0, 1),    # fighter, facing -x (feet 216)
    (1160, 176, 23, 14, 4, 1),   # boss: actor id 14 -> Monster kind 5, patrol 360 (feet 216)
    (1200, 200, 20, 0, 7, 0),
    (1256, 200, 1, 0, 0, 0),     # exit to the next scene
]
# Enemy spawner, table 9 row 1 (fighters of type 1, two by the left edge, one by the right, as its
# type index alternates the edges): GameWorld puts it at column 0 less half the band (x 968), its band
# is x 864..1072, and fighters enter at its y + 86 (feet 216). Only in scene 1 (level 0's second
# scene), so that the other scenes' hero is not held in its band.
SPAWNER = (1072, 130, 24, 1, 0, 0)
# Level 6's boss, only in scene 4 (level 6's first scene): actor id 15 (group 3) of subtype 3 ->
# Monster kind 4, whose event 18 runs level 6's script blocks 2 and 3 (feet 216).
BOSS6 = (880, 176, 23, 15, 3, 0)


def scene(slot):
    rows, cols = len(STAGE), len(STAGE[0])
    assert all(len(r) == cols for r in STAGE)
    out = struct.pack('>BBHH', CELL, CELL, cols, rows)
    out += struct.pack('>BH', 1, 0x8000 | slot)
    out += bytes(FRAMES[c] for r in STAGE for c in r)
    objects = OBJECTS + {1: [SPAWNER], 4: [BOSS6]}.get(slot, [])
    out += struct.pack('>H', len(objects))
    for o in objects:
        out += struct.pack('>6h', *o)
    return out


def attributes():
    return bytes(CODES[c] & 0xFF for r in STAGE for c in r)


def main():
    os.makedirs(OUT, exist_ok=True)
    open(os.path.join(OUT, 'map'), 'wb').write(binfile([scene(s) for s in range(SCENES)]))
    # mapId 0: the attribute entry of scene s is entry 0 + s
    open(os.path.join(OUT, 'map_attr'), 'wb').write(binfile([attributes() for s in range(SCENES)]))


if __name__ == '__main__':
    main()
