"""Writes the class-path bundles that GameView reads (see GameView.readResource).

Bundle layout, big-endian: int total size (header included), int entry count, one int offset per
entry (from the start of the bundle), then the entries' bytes back to back.
"""
import os
import struct

RESOURCES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write_bundle(name, entries):
    """entries: list of bytes; entry n gets id (page << 16) | n for bundle r<page>."""
    header = 8 + 4 * len(entries)
    offsets, pos = [], header
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    blob = struct.pack(">ii", pos, len(entries)) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(entries)
    os.makedirs(RESOURCES, exist_ok=True)
    with open(os.path.join(RESOURCES, name), "wb") as f:
        f.write(blob)


def u8(v):
    return struct.pack(">B", v & 0xFF)


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    """A DataReader index or count (readIndex, getCount, getHeight): four bytes."""
    return struct.pack(">i", v)
