#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: /holes.dat, /anims.dat and the blank
placeholder images (one flat colour each). Run from the project folder: python3 tools/make_data.py

holes.dat: [table count][hole count], (par, table) per hole, then the tables (one base map per
course) and the holes, each block behind its length as a short: width, height, left, top, the
tiles as shorts (object code << 10 | elevation << 7 | type + 2), then the walls: a count and
7 bytes a wall (x1, y1, x2, y2 in half tiles, group, height in half tiles, extra).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
MAP = 30          # maps are 30 x 30 tiles: width + height = 60, as the view bounds expect
FILL = 19         # the base map is water
WALL_HEIGHT = 8   # outer walls, in half tiles

# one character a tile type
TYPES = {
    '.': 0, ',': 4, ':': 5, 'v': 6, '>': 7, '^': 8, '<': 9, 'V': 10, '}': 11, 'A': 12, '{': 13,
    'O': 14, 'b': 15, 'a': 16, '~': 19, '%': 20, 'x': 21, 'p': 60, 'F': 64, 'G': 65, 'H': 66,
    'I': 67, 'n': 72, 'w': 73, 's': 74, 'e': 75, 'N': 76, 'W': 77, 'S': 78, 'E': 79,
    'T': 84, 'U': 85, 't': 87, 'u': 88, 'q': 91, 'r': 92, 'm': 95, 'M': 96,
}
# the ground's slope (1..4) of each type, as LevelMap.getSlope reads it
SLOPE = {6: 1, 7: 2, 8: 3, 9: 4, 10: 1, 11: 2, 12: 3, 13: 4, 76: 1, 77: 2, 78: 3, 79: 4}


def hole(par, rows, start_dir, elev=None, objects=(), walls=(), left=9, top=8):
    """rows: the course, one character a tile ('@' the start, ' ' outside); elev: rows of digits;
    objects: (column, row, object); walls: (x1, y1, x2, y2, group, height) in half tiles inside
    the hole's window."""
    return dict(par=par, rows=rows, dir=start_dir, elev=elev, objects=dict(((c, r), o) for c, r, o in objects),
                walls=list(walls), left=left, top=top)


COURSES = [
    [  # course 1
        hole(2, ['...', '.O.', '...', '...', '...', '...', '...', '...', '.@.'], 0),
        hole(3, ['.....O.', '.......', '...    ', '...    ', '...    ', '...    ', '.@.    '], 0),
        hole(2, ['.O.', '...', 'vvv', '...', '...', '.@.'], 0),
        hole(3, ['..O..', '.....', '.:::.', '.:::.', '.....', '.....', '..@..'], 0),
        # a ball that stops on a bump bounces there for ever: bumps stay clear of the walls
        hole(3, ['..O..', '.....', '.....', '.bbb.', '.....', '.....', '.....', '..@..'], 0),
        # a hill across the way: the ball climbs < and rolls down >
        hole(3, ['..<>...', '@.<>.O.', '..<>...'], 1),
        hole(3, ['..O..', '.....', '.....', '.....', '..@..'], 0, objects=[(0, 0, 29)],
             walls=[]),
        hole(3, ['.O.', '...', 'VVV', '...', '...', '.@.'], 0, elev=['111', '111', '000', '000', '000', '000']),
        hole(3, ['..O..', '.....', '.~~~.', '.~~~.', '.....', '..@..'], 0),
        hole(3, ['..O..', '.....', '.:::.', '.....', '.~~~.', '.....', '..@..'], 0),
        hole(3, ['O....', '.....', '   ..', '   ..', '   ..', '   @.'], 0),
        hole(3, ['..O..', '.....', 'VVVVV', '.....', '..b..', '.....', '..@..'], 0,
             elev=['11111', '11111', '00000', '00000', '00000', '00000', '00000']),
    ],
    [  # course 2
        # arrows push the ball one way, never into a wall
        hole(3, ['.O.', '...', 'nnn', '...', 'ee.', '...', '.@.'], 0),
        hole(3, ['.O.', '...', '...', 'aaa', '...', '.@.'], 0),
        # a tunnel: the cup at T takes the ball to t
        hole(3, ['..O.t', '.....', '~~~~~', '.....', '.T...', '.@...'], 0),
        hole(3, ['.O.', '...', '.ww', 'sss', '...', '.@.'], 0),
        # arrows on a slope push the ball up it, here onto a higher green
        hole(3, ['.O.', '...', 'NNN', '...', '.@.'], 0, elev=['111', '111', '000', '000', '000']),
        hole(3, ['.O.', '...', 'x.x', '...', '.@.'], 0),
        hole(4, ['..O.u', '.....', '%%%%%', 'U....', '..@..'], 0),
        # object 25 marks the tile on its left, which takes the ball to t
        hole(3, ['..Ot', '....', '~~~~', '....', '....', '.@..'], 0, objects=[(2, 4, 25)]),
        hole(4, ['FGHI.', '...O.', '.....', 'E.W..', '.....', 'SSSSS', '@....'], 0,
             elev=['00000', '00000', '00000', '01000', '00000', '00000', '11111']),
        hole(3, ['t.O..', '.....', '~~~~~', '~~~~~', '.....', '...T.', '..@..'], 0),
        hole(3, ['..O..', '.....', '.x.x.', '.....', 'nnnnn', '.....', '..@..'], 0),
        hole(4, ['FGHI.', '..O..', '.....', 'aaaaa', '.....', '%%.%%', '.....', '..@..'], 0),
    ],
    [  # course 3
        # cannon (object 26): the tile on its left shoots the ball two rows on, down a cliff that
        # keeps it from rolling back into the cannon
        hole(4, ['.O.', '...', '...', '...', '...', '...', '...', '...', '...', '...', '.@.'], 0,
             objects=[(2, 7, 26)], elev=['000'] * 6 + ['555'] * 5),
        # cannon (object 27): its own tile drops the ball four rows on
        hole(4, ['.O.', '...', '...', '...', '...', '...', '...', '...', '.@.'], 0, objects=[(1, 6, 27)]),
        # the plate opens the gate (wall group 100) once the ball has rested on it
        hole(4, ['..O..', '.....', '.....', 'q.p.r', '..@..'], 0, walls=[(0, 4, 10, 4, 100, 8)]),
        # gates that open and close (wall groups 108, 110, 112)
        hole(4, ['.O.', '...', '...', '...', '...', '...', '...', '.@.'], 0,
             walls=[(0, 4, 6, 4, 108, 8), (0, 8, 6, 8, 110, 8), (0, 12, 6, 12, 112, 8)]),
        hole(4, ['..O..', '.....', '.b...', '.....', '...b.', '.....', '..@..'], 0),
        hole(4, ['.O.', '...', '...', '...', '.@.'], 0, elev=['000', '000', '222', '222', '222']),
        hole(4, ['..O..', '.....', '~~~~~', '.bbb.', '.....', '..@..'], 0),
        hole(4, ['.O.', '...', '...', 'VVV', '...', '.@.'], 0, elev=['111', '111', '111', '000', '000', '000']),
        # the camera first visits m and M
        hole(5, ['m ...O', '  ....', '  ....', '  ..  ', '  ..  M', '  @.  '], 0),
        hole(4, ['..O..', '.....', '.....', '.....', '.b.b.', '.....', '..@..'], 0, walls=[(0, 4, 10, 4, 108, 8)]),
        hole(4, ['..O..', '.....', '~~.~~', '.....', '.....', '..@..'], 0,
             elev=['00000', '00000', '00000', '00000', '22222', '22222']),
        hole(3, ['.O.', '...', '~~~', '~~~', '...', '...', '.@.'], 0, objects=[(1, 5, 27)]),
    ],
]


def tile_word(t, e=0, obj=11):
    return (obj << 10) | (e << 7) | (t + 2)


def block(width, height, left, top, tiles, walls):
    data = struct.pack('>BBBB', width, height, left, top)
    data += b''.join(struct.pack('>H', w) for w in tiles)
    data += struct.pack('>B', len(walls))
    for w in walls:
        data += struct.pack('>bbbbBbb', *w, 0)
    return struct.pack('>h', len(data)) + data


def edge_height(t, e, side):
    """The lowest and highest ground (in half tiles) along one side of a tile: 0 -y, 1 +x, 2 +y,
    3 -x. A slope is one step high at its high side, as LevelMap.getTileHeight reads it."""
    if t not in SLOPE:
        return (e, e)
    high = {1: 0, 2: 3, 3: 2, 4: 1}[SLOPE[t]]
    if side == high:
        return (e + 1, e + 1)
    if side == (high + 2) % 4:
        return (e, e)
    return (e, e + 1)


def walls_of(h):
    rows = h['rows']
    height, width = len(rows), max(len(r) for r in rows)
    grid = [r.ljust(width) for r in rows]
    elev = h['elev'] or ['0' * width] * height

    def inside(c, r):
        return 0 <= r < height and 0 <= c < width and grid[r][c] not in ' mM'

    segments = []  # (x1, y1, x2, y2, group, height)
    for r in range(height):
        for c in range(width):
            if not inside(c, r):
                continue
            for side, (dc, dr) in enumerate(((0, -1), (1, 0), (0, 1), (-1, 0))):
                x1, y1, x2, y2 = {0: (c, r, c + 1, r), 1: (c + 1, r, c + 1, r + 1),
                                  2: (c, r + 1, c + 1, r + 1), 3: (c, r, c, r + 1)}[side]
                if not inside(c + dc, r + dr):
                    segments.append((2 * x1, 2 * y1, 2 * x2, 2 * y2, 0, WALL_HEIGHT))
                elif side in (1, 2):
                    t1 = TYPES.get(grid[r][c], 0)
                    t2 = TYPES.get(grid[r + dr][c + dc], 0)
                    a = edge_height(t1, int(elev[r][c]), side)
                    b = edge_height(t2, int(elev[r + dr][c + dc]), (side + 2) % 4)
                    if a != b:
                        # a cliff: it stops a ball below its top (group 1)
                        segments.append((2 * x1, 2 * y1, 2 * x2, 2 * y2, 1, max(a[1], b[1])))
    # joins walls that continue one another
    merged = True
    while merged:
        merged = False
        for i in range(len(segments)):
            for j in range(len(segments)):
                a, b = segments[i], segments[j]
                if i != j and a[4:] == b[4:] and a[2:4] == b[0:2] and \
                        (a[0] == a[2] == b[2] or a[1] == a[3] == b[3]):
                    segments[i] = (a[0], a[1], b[2], b[3]) + a[4:]
                    del segments[j]
                    merged = True
                    break
            if merged:
                break
    return segments


def hole_block(h):
    rows = h['rows']
    height, width = len(rows), max(len(r) for r in rows)
    elev = h['elev'] or ['0' * width] * height
    tiles = []
    for r in range(height):
        for c in range(width):
            ch = rows[r][c] if c < len(rows[r]) else ' '
            e = int(elev[r][c])
            obj = h['objects'].get((c, r))
            code = 11 if obj is None else obj + 12
            if ch == ' ' and (c, r) not in h['objects']:
                tiles.append(tile_word(-2, 0, code))
            elif ch == '@':
                tiles.append(tile_word(80 + h['dir'], e, code))
            else:
                tiles.append(tile_word(TYPES[ch], e, code))
    walls = [(x1 + 2 * h['left'], y1 + 2 * h['top'], x2 + 2 * h['left'], y2 + 2 * h['top'], g, ht)
             for x1, y1, x2, y2, g, ht in walls_of(h) + h['walls']]
    assert len(walls) < 256
    return block(width, height, h['left'], h['top'], tiles, walls)


def holes_dat():
    holes = [h for course in COURSES for h in course]
    data = struct.pack('>BB', len(COURSES), len(holes))
    for i, h in enumerate(holes):
        data += struct.pack('>BB', h['par'], i // len(COURSES[0]))
    for _ in COURSES:
        data += block(MAP, MAP, 0, 0, [tile_word(FILL)] * (MAP * MAP), [])
    for h in holes:
        data += hole_block(h)
    return data


# Image parts: (width, height, srcX, srcY); images 0..2 hold the course objects, 3..5 a golfer each.
PARTS = [[(8, 8, 0, 0)], [(4, 12, 0, 0)], [(12, 6, 0, 0)], [(8, 16, 0, 0)], [(8, 16, 0, 0)], [(8, 16, 0, 0)]]


def anims_dat():
    anims = []
    for a in range(63):
        if a < 18:
            frames = [(0, -8, 0, [(0, 0, 3 + a // 6, 0)])]
        elif a in (54, 59):
            # frame 1 - blink: two frames
            frames = [(0, -4, 300, [(0, 0, 0, 0)]), (0, -6, 300, [(0, 0, 0, 0)])]
        elif a in (60, 61):
            # the jump and splash run once, then go
            frames = [(0, -2 * k, 100, [(0, 0, 2, 0)]) for k in range(3)]
        elif a == 62:
            frames = [(0, -6, 500, [(0, 0, 1, 0)])]
        else:
            frames = [(0, -4, 300, [(0, 0, a % 3, 0)])]
        anims.append(frames)
    data = struct.pack('>BH', len(PARTS), len(anims))
    for frames in anims:
        data += struct.pack('>H', len(frames))
        for dx, dy, delay, parts in frames:
            data += struct.pack('>bbHH', dx, dy, delay, len(parts))
            for pdx, pdy, image, part in parts:
                data += struct.pack('>bbBH', pdx, pdy, 0, (image << 10) | part)
    for parts in PARTS:
        data += struct.pack('>h', len(parts))
        for p in parts:
            data += struct.pack('>bbbb', *p)
    return data


def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# Blank placeholders, each sized to hold every region the code cuts from it.
IMAGES = {
    'logo2.png': (96, 48, (40, 90, 160)),
    'menu0.png': (120, 85, (250, 230, 190)),
    'master.png': (40, 60, (200, 120, 60)),
    'facesm.png': (48, 20, (230, 180, 140)),
    'lock.png': (16, 16, (90, 90, 90)),
    'tiles.png': (72, 144, (70, 170, 70)),
    '00.png': (8, 8, (200, 60, 60)),
    '01.png': (4, 12, (250, 250, 250)),
    '02.png': (12, 6, (120, 80, 40)),
    '03.png': (8, 16, (220, 40, 40)),
    '04.png': (8, 16, (40, 40, 220)),
    '05.png': (8, 16, (220, 200, 40)),
}


def main():
    for name, (w, h, rgb) in IMAGES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(png(w, h, rgb))
    with open(os.path.join(OUT, 'holes.dat'), 'wb') as f:
        f.write(holes_dat())
    with open(os.path.join(OUT, 'anims.dat'), 'wb') as f:
        f.write(anims_dat())


if __name__ == '__main__':
    main()
