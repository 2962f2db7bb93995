#!/usr/bin/env python3
"""Writes the sprite and music bundles r4, r5 and r6 (blank placeholder art as plain shapes).

    python3 data/sprites.py

Resource id = (page << 16) | entry; entry n of bundle r<page> (format in data/bundle.py).
This file is the readable source of those bytes: edit the art below and run it again.

Sprite set format (SpriteSet's constructor reads it; big-endian)
-----------------------------------------------------------------
  u8  header: bit 0 set = coordinates are shorts (else signed bytes), bit 1 set = block
      lengths are u16 (else u8). Everything here uses 3 (shorts, u16 lengths).
  u8  block (frame) count
  u8  wrapping (the animation loops when a Sprite starts it without a loop flag)
  u8  absolute offsets (0: a block is given the time inside it)
  4c  bounds minX, minY, maxX, maxY (Sprite.getWidth/getHeight/getOffsetX/getOffsetY)
  u8  palette size (unused, 0)
  u8  per block: 0xFF = the block has its own record, else the index of the block it reuses
  u16 per block: length in ms (0 = without end: the sprite holds that frame)
  u8  tracks flag; when 1: 4c second bounds, then 6 value tracks, each
        u8 key count, per key u16 time ms + c value (Sprite adds track 0 to x, 1 to y)
  then the record of every block with its own record (layout in Block.java):
      u16 length, u8 variant count, per variant: u8 shape count + shapes, u8 anchor count +
      (u8 id, c x, c y), u8 box count + (u8 id, c x, c y, c w, c h)
      shapes: 0 filled rect, 1 rect outline (u24 rgb, c x, y, w, h), 2 polygon (u24 rgb, u8 n,
      n points), 3 curve (u24 rgb, u8 n, per point: anchor, in control, out control),
      4 image frame (s32 image id, c x, y, w, h, window x, y) -- unused by this placeholder art.
Coordinates are pixels relative to the point the sprite is drawn at.

What each sprite is, and the data play needs
--------------------------------------------
r4 (page 4)
  0        graphical font (never loaded, USE_GRAPHICAL_FONT is false): empty
  1, 2     music, Standard MIDI files: 262145 menu loop (57.571 s, GameView restarts it after
           57571 ms), 262146 blip (376 ms; hits and the sound toggle)
  4        about animation (DemoMenuScreen states 29/41/42, drawn at the screen centre): plays
           once, 4 s, then isFinished
  7, 9, 8  DefaultMenu's up marker, animations 0..2 (plain, highlighted, dimmed); 10, 12, 11 the
           down marker. Drawn centred; animation 0 bobs through value track 1.
  34..44   player animations (see page 5 for the rest); list in PLAYER below
r5 (page 5)
  0..4, 34..38 player animations
  5        aim marker, drawn at the target point
  7        tile map (Level): collision boxes 0..5 are the six buildings (200 x 320 px, box x
           relative to the screen centre, so x = -100; box 0 on top, 400 px apart), 10..27 the
           ledges (24 x 16), three per building, their vertical centre inside it; nothing at
           6..9. The frame draws the buildings and ledges as the boxes say. Anchor 0 is the top
           centre of building 0.
  8..23, 41..50  monsters (SpriteManager templates): 16 x 32, drawn at their centre
  22, 24..29     ObjectPool's sprites (player's shot 20 x 16, shots 8 x 8, helmets 12 x 8)
  45       link marker (SpriteManager.drawLinks): variant 0 moving, 1 caught; anchor 0 = where
           the line ends
r6 (page 6)
  0..5     monsters 8 and 9 (die left, walk right, die right)
  6, 11..15 player animations
  16       power effect at the player's feet
  17       shot of object kind 10
  18, 19   weather tiles that Level.paintTiles repeats over the screen (40 x 32, offsets 20, 16)
Entries not listed are empty (nobody loads them).

Player (GameController.loadResources(0), 28 animations; drawn at the feet centre, 32 x 64 px):
anchor 0 of every frame is the throw origin (the hand). Throws are finite (the shot leaves
when the throw isFinished); animation 4 has 8 frames (frame 2 hides the aim; states use its
frames 0, 1, 2 and 6 through setSequence).
Monsters: animation 0 climbs (looped), 1 dies (once), 2 is the empty set (-1), 3 jumps once
(types 1, 3), shoots (types 5..7, held, variants 0 front / facing / other side) or walks right
(8, 9), 4 climbs with a helmet (types 2, 3) or dies to the right (8, 9).
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from bundle import write_bundle, u8, s16  # noqa: E402


def u16(v):
    return struct.pack(">H", v)


def u24(v):
    return struct.pack(">I", v & 0xFFFFFF)[1:]


# ----------------------------------------------------------------------------------------------
# Shapes and frames
# ----------------------------------------------------------------------------------------------
def rect(c, x, y, w, h):
    return ("rect", c, [x, y, w, h])


def poly(c, *pts):
    return ("poly", c, list(pts))


def blob(c, cx, cy, rx, ry):
    """An ellipse as a four-point curve (control handles at 0.55 of the radius)."""
    kx, ky = rx * 55 // 100, ry * 55 // 100
    return ("curve", c, [(cx, cy - ry, cx - kx, cy - ry, cx + kx, cy - ry),
                         (cx + rx, cy, cx + rx, cy - ky, cx + rx, cy + ky),
                         (cx, cy + ry, cx + kx, cy + ry, cx - kx, cy + ry),
                         (cx - rx, cy, cx - rx, cy + ky, cx - rx, cy - ky)])


def mirror(shapes):
    """The shapes flipped left to right."""
    out = []
    for kind, c, v in shapes:
        if kind == "rect":
            out.append((kind, c, [-v[0] - v[2], v[1], v[2], v[3]]))
        elif kind == "poly":
            out.append((kind, c, [(-x, y) for x, y in v]))
        else:
            out.append((kind, c, [(-a, b, -c_, d, -e, f) for a, b, c_, d, e, f in v]))
    return out


def moved(shapes, dx, dy):
    out = []
    for kind, c, v in shapes:
        if kind == "rect":
            out.append((kind, c, [v[0] + dx, v[1] + dy, v[2], v[3]]))
        elif kind == "poly":
            out.append((kind, c, [(x + dx, y + dy) for x, y in v]))
        else:
            out.append((kind, c, [(a + dx, b + dy, c_ + dx, d + dy, e + dx, f + dy) for a, b, c_, d, e, f in v]))
    return out


class V:
    """One variant of a frame: shapes, anchors {id: (x, y)}, collision boxes {id: (x, y, w, h)}."""

    def __init__(self, shapes, anchors=None, boxes=None):
        self.shapes, self.anchors, self.boxes = shapes, anchors or {}, boxes or {}


class F:
    """A frame: its length in ms (0 = without end) and one or more variants."""

    def __init__(self, ms, *variants):
        self.ms, self.variants = ms, list(variants)


class Ref:
    """A frame that reuses the record of frame index (of the same set)."""

    def __init__(self, ms, index):
        self.ms, self.index = ms, index


def c16(v):
    assert -32768 <= v < 32768
    return s16(v)


def shape_bytes(s):
    kind, c, v = s
    if kind == "rect":
        return u8(0) + u24(c) + b"".join(c16(x) for x in v)
    if kind == "poly":
        assert len(v) >= 3
        return u8(2) + u24(c) + u8(len(v)) + b"".join(c16(x) + c16(y) for x, y in v)
    return u8(3) + u24(c) + u8(len(v)) + b"".join(c16(x) for p in v for x in p)


def block_record(frame):
    body = u8(len(frame.variants))
    for var in frame.variants:
        body += u8(len(var.shapes)) + b"".join(shape_bytes(s) for s in var.shapes)
        body += u8(len(var.anchors)) + b"".join(
            u8(i) + c16(x) + c16(y) for i, (x, y) in sorted(var.anchors.items()))
        body += u8(len(var.boxes)) + b"".join(
            u8(i) + c16(x) + c16(y) + c16(w) + c16(h) for i, (x, y, w, h) in sorted(var.boxes.items()))
    assert len(body) < 65536
    return u16(len(body)) + body


def bounds_of(frames):
    xs, ys = [], []
    for f in frames:
        for var in getattr(f, "variants", []):
            for kind, c, v in var.shapes:
                if kind == "rect":
                    xs += [v[0], v[0] + v[2]]
                    ys += [v[1], v[1] + v[3]]
                else:
                    # polygon points, or curve points led by their anchor
                    xs += [p[0] for p in v]
                    ys += [p[1] for p in v]
    if not xs:
        return (0, 0, 0, 0)
    return (min(xs), min(ys), max(xs), max(ys))


def sprite_set(frames, wrap=True, bounds=None, tracks=None):
    """frames: list of F / Ref. tracks: {track number: [(time ms, value), ...]}."""
    assert 1 <= len(frames) < 255
    b = bounds or bounds_of(frames)
    out = u8(3) + u8(len(frames)) + u8(1 if wrap else 0) + u8(0)
    out += b"".join(c16(v) for v in b) + u8(0)
    out += b"".join(u8(f.index if isinstance(f, Ref) else 0xFF) for f in frames)
    out += b"".join(u16(f.ms) for f in frames)
    if tracks:
        out += u8(1) + b"".join(c16(v) for v in b)
        for t in range(6):
            keys = tracks.get(t, [])
            out += u8(len(keys)) + b"".join(u16(tm) + c16(v) for tm, v in keys)
    else:
        out += u8(0)
    for f in frames:
        if not isinstance(f, Ref):
            out += block_record(f)
    return out


# ----------------------------------------------------------------------------------------------
# The player: 32 x 64, drawn at the feet centre; anchor 0 = the hand (throw origin)
# ----------------------------------------------------------------------------------------------
SKIN, HAIR, PANTS, SHOE, EYE = 0xF0C090, 0x603010, 0x303048, 0x201810, 0x000000
SHIRTS = {"plain": 0x3060C0, "fast": 0xE07020, "lock": 0x708090, "ice": 0x90D0F0, "slow": 0x50A050}


def player(facing, legs=0, arm="side", shirt="plain", dy=0, extra=()):
    """Facing +1 right, -1 left. legs 0 together, 1 apart. arm side/back/up/release/both.
    Returns (shapes, hand): hand is anchor 0."""
    s = SHIRTS[shirt]
    sh = []
    if legs == 0:
        sh += [rect(PANTS, -7, -20, 5, 18), rect(PANTS, 2, -20, 5, 18)]
        sh += [rect(SHOE, -8, -3, 7, 3), rect(SHOE, 1, -3, 7, 3)]
    else:
        sh += [poly(PANTS, (-6, -20), (-1, -20), (-9, -2), (-14, -2)),
               poly(PANTS, (1, -20), (6, -20), (14, -2), (9, -2))]
        sh += [rect(SHOE, -15, -3, 7, 3), rect(SHOE, 8, -3, 7, 3)]
    sh += [rect(s, -9, -46, 18, 27)]                       # torso
    sh += [blob(SKIN, 0, -54, 8, 8)]                       # head
    sh += [rect(HAIR, -8, -63, 16, 5)]                     # hair
    sh += [rect(EYE, 3, -56, 2, 2)]                        # eye (facing right)
    if arm == "side":
        sh += [rect(s, 7, -44, 5, 12), rect(SKIN, 8, -32, 4, 4)]
        hand = (14, -34)
    elif arm == "back":
        sh += [poly(s, (4, -44), (8, -44), (-10, -54), (-14, -52)), rect(SKIN, -16, -56, 4, 4)]
        hand = (-13, -54)
    elif arm == "up":
        sh += [poly(s, (5, -46), (9, -46), (12, -60), (8, -61)), rect(SKIN, 8, -64, 4, 4)]
        hand = (10, -60)
    elif arm == "release":
        sh += [poly(s, (6, -45), (9, -42), (15, -48), (12, -51)), rect(SKIN, 13, -52, 4, 4)]
        hand = (15, -48)
    else:  # both arms up
        sh += [rect(s, -13, -60, 4, 16), rect(s, 9, -60, 4, 16),
               rect(SKIN, -13, -64, 4, 4), rect(SKIN, 9, -64, 4, 4)]
        hand = (11, -62)
    sh += list(extra)
    if facing < 0:
        sh = mirror(sh)
        hand = (-hand[0], hand[1])
    return moved(sh, 0, dy), (hand[0], hand[1] + dy)


def pframe(ms, facing, **kw):
    shapes, hand = player(facing, **kw)
    return F(ms, V(shapes, {0: hand}))


def walk(facing, shirt="plain", ms=150):
    # frames 2 and 3 reuse frames 0 and 1
    return sprite_set([pframe(ms, facing, legs=0, shirt=shirt), pframe(ms, facing, legs=1, shirt=shirt),
                       Ref(ms, 0), Ref(ms, 1)])


def throw(facing, shirt="plain", ms=(80, 80, 100)):
    return sprite_set([pframe(ms[0], facing, arm="back", shirt=shirt),
                       pframe(ms[1], facing, arm="up", shirt=shirt),
                       pframe(ms[2], facing, arm="release", shirt=shirt)], wrap=False)


def stand(facing=1, shirt="plain", arm="side"):
    return sprite_set([pframe(0, facing, shirt=shirt, arm=arm)])


STAR = 0xFFE020


def stun():
    stars1 = (rect(STAR, -12, -70, 4, 4), rect(STAR, 8, -68, 4, 4))
    stars2 = (rect(STAR, -4, -72, 4, 4), rect(STAR, 12, -64, 4, 4), rect(STAR, -16, -64, 4, 4))
    return sprite_set([pframe(200, 1, extra=stars1), pframe(200, 1, extra=stars2)])


def end_sequence():
    """Animation 4: 0 stand arms up, 1 crouch, 2 jump (the aim hides), 3..7 sinking below the roof
    line (GameController clips it there); state 9 holds frame 6."""
    fr = [pframe(120, 1, arm="both"), pframe(120, 1, legs=1, dy=6), pframe(120, 1, arm="both", dy=-10)]
    for dy in (8, 20, 34, 48, 64):
        fr.append(pframe(120, 1, arm="both", dy=dy))
    return sprite_set(fr, wrap=False)


def dash():
    """Animation 13 (state 8, played once from frame 1): stand, run, leap, land."""
    return sprite_set([pframe(150, 1), pframe(150, 1, legs=1), pframe(150, 1, legs=1, arm="both", dy=-8),
                       pframe(150, 1, arm="both")], wrap=False)


def lose():
    """Animation 7 (state 7, once): arms up, then falling back."""
    return sprite_set([pframe(150, -1, arm="both"), pframe(150, -1, arm="both", dy=4),
                       pframe(150, -1, legs=1, arm="both", dy=8), pframe(150, -1, legs=1, arm="both", dy=12)],
                      wrap=False)


PLAYER = {  # id: (animation index, sprite set)
    0x40022: (0, walk(-1)), 0x40023: (1, walk(1)),
    0x40024: (2, throw(-1)), 0x40025: (3, throw(1)),
    0x50000: (4, end_sequence()), 0x50001: (5, stun()), 0x50002: (6, stand(1, arm="both")),
    0x40026: (7, lose()),
    0x40027: (8, walk(-1, "fast", 80)), 0x40029: (9, walk(1, "fast", 80)),
    0x4002C: (10, throw(-1, "fast", (50, 50, 70))), 0x40028: (11, throw(1, "fast", (50, 50, 70))),
    0x4002A: (12, stand(-1)), 0x50004: (13, dash()), 0x50003: (14, stand(1)), 0x50022: (15, stand(-1)),
    0x50026: (16, walk(-1, "lock")), 0x50024: (17, walk(1, "lock")),
    0x50025: (18, throw(-1, "lock")), 0x50023: (19, throw(1, "lock")),
    0x6000F: (20, stand(-1, "ice")), 0x6000B: (21, stand(1, "ice")),
    0x6000D: (24, walk(-1, "slow", 250)), 0x6000C: (25, walk(1, "slow", 250)),
    0x60006: (26, stand(1)), 0x6000E: (27, stand(-1)),
}

# ----------------------------------------------------------------------------------------------
# Monsters: 16 x 32 drawn at their centre (types 8: 42 x 26, 9: 32 x 32)
# ----------------------------------------------------------------------------------------------
WHITE, GREY, HELMET = 0xFFFFFF, 0xA0A0A0, 0x909098


def monster(c, arms=0, helmet=False, face=0, dy=0, squash=0):
    """arms 0/1 alternate climbing arms, 2 both up; face -1 left, 0 front, 1 right."""
    top = -12 + squash
    sh = [rect(c, -7, top + dy, 14, 26 - squash), rect(c, -6, 14 + dy, 4, 2), rect(c, 2, 14 + dy, 4, 2)]
    if arms == 0:
        sh += [rect(c, -9, -16 + dy, 3, 10), rect(c, 6, -4 + dy, 3, 10)]
    elif arms == 1:
        sh += [rect(c, -9, -4 + dy, 3, 10), rect(c, 6, -16 + dy, 3, 10)]
    else:
        sh += [rect(c, -9, -16 + dy, 3, 8), rect(c, 6, -16 + dy, 3, 8)]
    ex = (-4, 1) if face == 0 else ((-6, -2) if face < 0 else (0, 4))
    sh += [rect(WHITE, ex[0], top + 3 + dy, 3, 3), rect(WHITE, ex[1], top + 3 + dy, 3, 3)]
    if helmet:
        sh += [rect(HELMET, -8, top - 2 + dy, 16, 5)]
    if face != 0:
        sh += [rect(0x000000, face * 8 - 2, top + 9 + dy, 4, 2)]  # mouth at the front
    return sh


def climb(c, helmet=False):
    return sprite_set([F(200, V(monster(c, 0, helmet))), F(200, V(monster(c, 1, helmet)))])


def die(c, shape=None):
    """Once, 360 ms: a white flash of the body, the body squashed (or sunk), a grey puff."""
    base = shape or monster(c, 2)
    fr = [F(120, V([(k, WHITE, v) for k, _, v in base])),
          F(120, V(moved(base, 0, 4) if shape else monster(c, 2, squash=10))),
          F(120, V([poly(GREY, (-10, 0), (-3, -3), (0, -10), (3, -3), (10, 0), (3, 3), (0, 10), (-3, 3))]))]
    return sprite_set(fr, wrap=False)


def jump(c, helmet=False):
    return sprite_set([F(150, V(monster(c, 2, helmet, squash=6))), F(150, V(monster(c, 2, helmet, dy=-4))),
                       F(150, V(monster(c, 0, helmet, dy=-2)))], wrap=False)


def shoot(c, facing_variant1):
    """Held pose with three variants: 0 front, 1 facing facing_variant1, 2 the other side.
    Anchor 0: where the shot leaves."""
    def var(face):
        return V(monster(c, 2, face=face), {0: (face * 9, -3 if face else 6)})
    return sprite_set([F(0, var(0), var(facing_variant1), var(-facing_variant1))])


def crawler(c, facing):
    """Type 8, 42 x 26: a long body with legs; walks left when facing -1."""
    def body(step):
        sh = crawler_body(c, -1)
        for i, x in enumerate((-12, -4, 4, 12)):
            sh.append(rect(c, x + (2 if (i + step) % 2 else -2), 8, 3, 5))
        sh += [rect(WHITE, -17, -6, 3, 3), rect(0x000000, -16, -5, 2, 2)]
        return sh if facing < 0 else mirror(sh)
    return sprite_set([F(180, V(body(0))), F(180, V(body(1)))])


def bomber(c, facing):
    """Type 9, 32 x 32: a round flyer with flapping wings."""
    def body(up):
        wy = -14 if up else -4
        sh = [blob(c, 0, 2, 11, 11), poly(c, (-10, -2), (-16, wy), (-8, -6)), poly(c, (10, -2), (16, wy), (8, -6)),
              rect(WHITE, -7, -2, 4, 4), rect(0x000000, -6, -1, 2, 2), rect(0x404040, -3, 13, 6, 3)]
        return sh if facing < 0 else mirror(sh)
    return sprite_set([F(150, V(body(True))), F(150, V(body(False)))])


GREEN, DKGREEN, PURPLE, RED, ORANGE, TEAL, PINK, BROWN, NAVY = (
    0x40A040, 0x2E7D32, 0x9050C0, 0xD04040, 0xF09020, 0x30A0A0, 0xE070B0, 0x8B5A2B, 0x304080)


def crawler_body(c, facing):
    sh = [blob(c, 0, 0, 18, 9), rect(c, -21, -3, 6, 6)]
    return sh if facing < 0 else mirror(sh)


def bomber_body(c, facing):
    sh = [blob(c, 0, 2, 11, 11), poly(c, (-10, -2), (-16, -10), (-8, -6)), poly(c, (10, -2), (16, -10), (8, -6))]
    return sh if facing < 0 else mirror(sh)


MONSTERS = {
    0x50008: climb(GREEN), 0x50012: die(GREEN),                                  # type 0
    0x50009: climb(DKGREEN), 0x50029: die(DKGREEN), 0x50017: climb(DKGREEN, True),  # type 2
    0x5000A: climb(PURPLE), 0x50015: die(PURPLE), 0x50014: jump(PURPLE),          # types 1, 3
    0x50013: jump(PURPLE, True), 0x5000B: climb(PURPLE, True),                   # type 3
    0x5000C: climb(RED), 0x5002A: die(RED),                                      # type 4
    0x5000D: climb(ORANGE), 0x5002C: die(ORANGE), 0x5002E: shoot(ORANGE, -1),    # type 5
    0x5000E: climb(TEAL), 0x50030: die(TEAL), 0x5002F: shoot(TEAL, 1),           # type 6
    0x5000F: climb(PINK), 0x50031: die(PINK), 0x50032: shoot(PINK, 1),           # type 7
    0x50010: crawler(BROWN, -1), 0x60001: crawler(BROWN, 1),                     # type 8
    0x60000: die(BROWN, shape=crawler_body(BROWN, -1)), 0x60002: die(BROWN, shape=crawler_body(BROWN, 1)),
    0x50011: bomber(NAVY, -1), 0x60003: bomber(NAVY, 1),                         # type 9
    0x60004: die(NAVY, shape=bomber_body(NAVY, -1)), 0x60005: die(NAVY, shape=bomber_body(NAVY, 1)),
}

# Link marker: a hook; variant 0 while it moves (grey), 1 once it has caught (red). Anchor 0 is
# where SpriteManager.drawLinks ends the line.
HOOK = [poly(0, (-5, -5), (5, -5), (5, 1), (0, 5), (-5, 1))]
MARKER = sprite_set([F(0, V([(k, GREY, v) for k, _, v in HOOK], {0: (0, -5)}),
                       V([(k, RED, v) for k, _, v in HOOK], {0: (0, -5)}))])


# ----------------------------------------------------------------------------------------------
# Objects, aim, effect
# ----------------------------------------------------------------------------------------------
def ball(c, r=4):
    return sprite_set([F(100, V([rect(c, -r, -r, 2 * r, 2 * r)])),
                       F(100, V([rect(c, -r + 1, -r + 1, 2 * r - 2, 2 * r - 2), rect(WHITE, -1, -1, 2, 2)]))])


OBJECTS = {
    # player's shot (kind 0, 20 x 16): a flower pot, also drawn in the player's hand
    0x50019: sprite_set([F(0, V([poly(0xB05020, (-10, -8), (10, -8), (7, 8), (-7, 8)),
                                 rect(0x30A030, -6, -12, 12, 4)]))], bounds=(-10, -12, 10, 8)),
    0x5001A: ball(ORANGE), 0x5001B: ball(TEAL), 0x5001C: ball(0xFFFF40), 0x5001D: ball(PINK),  # kinds 6..9
    0x60011: sprite_set([F(0, V([poly(STAR, (0, -5), (2, -1), (5, 0), (2, 1), (0, 5), (-2, 1), (-5, 0), (-2, -1))]))]),
    0x50018: sprite_set([F(0, V([rect(HELMET, -6, -4, 12, 8)]))]),   # kind 14: helmet knocked off
    0x50016: sprite_set([F(0, V([rect(HELMET, -6, -4, 12, 8), rect(PURPLE, -2, -2, 4, 4)]))]),  # kind 15
}
AIM = sprite_set([F(250, V([rect(RED, -8, -1, 5, 2), rect(RED, 3, -1, 5, 2), rect(RED, -1, -8, 2, 5),
                            rect(RED, -1, 3, 2, 5)])),
                  F(250, V([rect(RED, -7, -1, 4, 2), rect(RED, 3, -1, 4, 2), rect(RED, -1, -7, 2, 4),
                            rect(RED, -1, 3, 2, 4), rect(RED, -1, -1, 2, 2)]))])
DUST = 0xC8C0B0
EFFECT = sprite_set([F(100, V([blob(DUST, -14, -4, 5, 3), blob(DUST, 14, -4, 5, 3)])),
                     F(100, V([blob(DUST, -17, -6, 6, 4), blob(DUST, 17, -6, 6, 4)])),
                     F(100, V([blob(DUST, -20, -8, 4, 3), blob(DUST, 20, -8, 4, 3)]))])

# ----------------------------------------------------------------------------------------------
# Tile map (Level): six buildings, the ledges the jumping monsters land on
# ----------------------------------------------------------------------------------------------
BUILDING_W, BUILDING_H, SPACING = 200, 320, 400
LEDGES = [(-80, 45), (-12, 105), (52, 225)]   # ledge (x, y in the building), between window rows;
#                                               odd buildings have them 20 px lower
WALL, ROOF, WINDOW, LEDGE = 0x8C7B6B, 0x4A3B30, 0xC8D8E8, 0x5A4030


def tile_map():
    shapes, boxes = [], {}
    ledge_id = 10
    for k in range(6):
        top = k * SPACING
        boxes[k] = (-BUILDING_W // 2, top, BUILDING_W, BUILDING_H)
        shapes += [rect(WALL, -BUILDING_W // 2, top, BUILDING_W, BUILDING_H), rect(ROOF, -BUILDING_W // 2, top, BUILDING_W, 6)]
        for row in range(5):
            for col in range(4):
                shapes.append(rect(WINDOW, -84 + col * 46, top + 24 + row * 60, 14, 18))
        for i, (x, y) in enumerate(LEDGES):
            lx = x + ((k * 37 + i * 11) % 3 - 1) * 6
            ly = top + y + (k % 2) * 20
            boxes[ledge_id] = (lx, ly, 24, 16)
            shapes.append(rect(LEDGE, lx, ly, 24, 16))
            ledge_id += 1
    for i, (x, y, w, h) in boxes.items():   # the ledge's vertical centre lies in its building
        if i >= 10:
            b = boxes[(i - 10) // 3]
            assert b[1] < y + h // 2 < b[1] + b[3]
    return sprite_set([F(0, V(shapes, {0: (0, 0)}, boxes))])


# Weather tiles: sparse marks on a 40 x 32 tile, drawn from its top-left corner (offsets 20, 16)
TILE_BOUNDS = (-20, -16, 20, 16)
RAIN = sprite_set([F(0, V([rect(0xB0C4DE, -12, -10, 1, 6), rect(0xB0C4DE, 6, 2, 1, 6)]))], bounds=TILE_BOUNDS)
SNOW = sprite_set([F(0, V([rect(WHITE, -12, -10, 2, 2), rect(WHITE, 8, 4, 2, 2)]))], bounds=TILE_BOUNDS)


# ----------------------------------------------------------------------------------------------
# Menu markers and the about animation
# ----------------------------------------------------------------------------------------------
def arrow(c, down):
    pts = [(-7, 4), (7, 4), (0, -4)]
    if down:
        pts = [(x, -y) for x, y in pts]
    return poly(c, *pts)


def marker(c, down, bob):
    tracks = {1: [(0, 0), (400, 3 if down else -3), (800, 0)]} if bob else None
    return sprite_set([F(800, V([arrow(c, down)]))], tracks=tracks)


OBJECT_POT = [poly(0xB05020, (-5, -4), (5, -4), (3, 4), (-3, 4)), rect(0x30A030, -3, -6, 6, 2)]


def about():
    """4 s, once: a monster climbs the wall under the player, gets hit by a pot and falls. Drawn at
    the screen centre."""
    wall = [rect(WALL, -50, 0, 100, 150), rect(ROOF, -50, 0, 100, 5)]
    man, _ = player(1, arm="side")
    man_throw, _ = player(1, arm="release")
    pot = OBJECT_POT
    frames = []
    for i, my in enumerate((140, 115, 90, 65, 45)):
        frames.append(F(500, V(wall + moved(man, 0, 0) + moved(monster(GREEN, i % 2), 40, my))))
    frames.append(F(500, V(wall + man_throw + moved(monster(GREEN, 2), 40, 45) + moved(pot, 30, 10))))
    frames.append(F(500, V(wall + man + moved(monster(GREEN, 2, squash=8), 40, 50) + moved(pot, 40, 30))))
    frames.append(F(500, V(wall + man + moved(monster(GREEN, 2), 40, 160))))
    # centred on the draw point (the screen centre): the picture spans y -124..116
    return sprite_set([F(f.ms, V(moved(f.variants[0].shapes, 0, -60))) for f in frames], wrap=False)


# ----------------------------------------------------------------------------------------------
# Music: Standard MIDI files, format 0
# ----------------------------------------------------------------------------------------------
def varlen(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.insert(0, (v & 0x7F) | 0x80)
        v >>= 7
    return bytes(out)


def midi(tempo_us, programs, notes, end, tpq=480):
    """notes: (start tick, length ticks, channel, key, velocity). One track, ending at tick end."""
    ev = [(0, 0, b"\xFF\x51\x03" + struct.pack(">I", tempo_us)[1:])]
    for ch, prog in programs.items():
        ev.append((0, 1, bytes([0xC0 | ch, prog])))
    for start, length, ch, key, vel in notes:
        ev.append((start + length, 2, bytes([0x80 | ch, key, 0])))
        ev.append((start, 3, bytes([0x90 | ch, key, vel])))
    ev.sort(key=lambda e: (e[0], e[1]))
    track, now = b"", 0
    for t, _, data in ev:
        track += varlen(t - now) + data
        now = t
    track += varlen(end - now) + b"\xFF\x2F\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, tpq) + b"MTrk" + struct.pack(">I", len(track)) + track


def menu_music():
    """A 16-beat phrase played 7 times: 112 beats at 514027 us = 57.571 s (GameView's length)."""
    q = 480
    melody = [72, 76, 79, 76, 77, 81, 79, 76, 74, 77, 76, 72, 74, 71, 72, 72]
    bass = [48, 48, 53, 53, 55, 55, 48, 48]
    notes = []
    for r in range(7):
        base = r * 16 * q
        for i, key in enumerate(melody[:14]):
            notes.append((base + i * q, q - 40, 0, key, 96))
        notes.append((base + 14 * q, 2 * q - 40, 0, melody[14], 96))
        for i, key in enumerate(bass):
            notes.append((base + i * 2 * q, 2 * q - 40, 1, key, 80))
    return midi(514027, {0: 0, 1: 32}, notes, 7 * 16 * q)


def blip():
    """Two short notes, 361 ticks at 500000 us per 480 ticks = 376 ms."""
    return midi(500000, {0: 80}, [(0, 180, 0, 88, 110), (180, 181, 0, 93, 110)], 361)


# ----------------------------------------------------------------------------------------------
# Bundles
# ----------------------------------------------------------------------------------------------
def bundle(page, entries):
    n = max(e & 0xFFFF for e in entries) + 1
    out = [b""] * n
    for rid, data in entries.items():
        assert rid >> 16 == page
        out[rid & 0xFFFF] = data
    write_bundle("r%d" % page, out)
    return out


def main():
    sets = {}
    for rid, (_, data) in PLAYER.items():
        sets[rid] = data
    sets.update(MONSTERS)
    sets.update(OBJECTS)
    sets.update({0x5002D: MARKER, 0x50005: AIM, 0x60010: EFFECT, 0x50007: tile_map(),
                 0x60012: RAIN, 0x60013: SNOW, 0x40004: about()})
    for i, (rid_anim, down) in enumerate(((0x40007, False), (0x4000A, True))):
        sets[rid_anim] = marker(0x404040, down, True)          # animation 0: plain, bobbing
        sets[rid_anim + 2] = marker(0xE0A000, down, False)     # animation 1: highlighted
        sets[rid_anim + 1] = marker(0xB0B0B0, down, False)     # animation 2: dimmed
    sets[0x40001] = menu_music()
    sets[0x40002] = blip()
    for page in (4, 5, 6):
        bundle(page, dict((k, v) for k, v in sets.items() if k >> 16 == page))


if __name__ == "__main__":
    main()
