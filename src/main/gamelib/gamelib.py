#!/usr/bin/env python3
"""Writes the game's resource archive (gamelib.0, gamelib.1, ...) from the plain description
gamelib.txt (its format is explained at the top of that file).

usage: python3 gamelib.py gamelib.txt OUTPUT_DIR

The byte format is the one the game's reader expects: big-endian; page-0 header int32 page size,
int32 total size, int16 entry count, one int32 offset per entry; an entry is int32 0, int32
top-level count, int32 object count, then the top-level values. A value is an int16 marker
(0 new, 1 null, k >= 2 object k-2), for a new value an int8 type code unless the reader fixes
the type, then the payload (CityController.readValue).
"""
import os, shlex, struct, sys

# Value types: code, then the payload fields in read order. Field letters: b int8, z bool (int8),
# h int16, i int32; V a typed value, T an untyped text (16), F an untyped font (13), S untyped
# shorts (5), R an untyped range map (4); K an int16 count and that many typed values (lines
# without a role, or with role "kid"); L an int32 count and int32 size, then the items (role
# "item"). Bounds (x y w h flags) start every widget.
B = 'x:h y:h w:h h:h show:b=1 '
G = B + 's3:h s4:h s1:z s2:b kid:K '
TYPES = {
    'picture': (1, B + 'sheet:V mask:b'),
    'rangemap': (4, 'rows:S size:i first:h'),
    'group': (6, G),
    'plot': (7, G + 'first:V second:V panel:V vertical:z centre:z item:L'),
    'button': (8, G + 'control:V s5:z=1 s7:z s6:z s9:b s8:b'),
    'sprite': (9, B + 'sheet:V mask:b anim:V frame:i'),
    'label': (10, B + 'text:T font:F align:b unused:h wrap:z'),
    'box': (11, B + 'fill:z colour:h'),
    'table': (12, 'rows:S image:V'),
    'font': (13, 'map:R sheet:V flags:b'),
    'list': (14, G + 'first:V second:V panel:V vertical:z centre:z item:L select:i=-1 skip:z=1 loop:z'),
}
UNTYPED = {'T': 'text', 'F': 'font', 'S': 'shorts', 'R': ('rangemap', 'glyphs')}
CODES = {'text': 16, 'shorts': 5, 'ints': 15, 'bytes': 18, 'sound': 17, 'glyphs': 4,
         'int': -6, 'short': -4, 'byte': -3, 'bool': -2}
CODES.update({k: v[0] for k, v in TYPES.items()})


def i8(v): return struct.pack('>b', v)
def i16(v): return struct.pack('>h', ((v + 0x8000) & 0xFFFF) - 0x8000)
def i32(v): return struct.pack('>i', v)


def packed(v):
    """A short as 1-3 bytes of 7 bits, low group first, bit 0 = more bytes follow."""
    v = ((v + 0x8000) & 0xFFFF) - 0x8000
    n = 1 if -64 <= v < 64 else 2 if -8192 <= v < 8192 else 3
    return bytes((((v >> (7 * k)) & 0x7F) << 1) | (k < n - 1) for k in range(n))


def num(s):
    s = s.strip()
    if s.startswith('#'):                      # colour #rrggbb -> RGB565
        c = int(s[1:], 16)
        return ((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | (c >> 3) & 0x1F
    if s.startswith("'"):                      # a character code
        return ord(s[1])
    return int(s, 0)


class Node:
    def __init__(self, line, no):
        self.no = no
        text = line.lstrip(' ')
        self.indent = len(line) - len(text)
        toks = shlex.split(text)
        self.role = None
        if toks[0].endswith(':') and len(toks) > 1:
            self.role = toks.pop(0)[:-1]
        self.name = toks.pop(0)[1:] if toks[0].startswith('@') else None
        self.type = toks.pop(0)
        self.args = toks
        self.kids = []

    def fail(self, msg):
        sys.exit('gamelib.txt:%d: %s' % (self.no, msg))


class Entry:
    def __init__(self, toks, no):
        self.index = int(toks[1])
        opts = dict(zip(toks[2::2], toks[3::2]))
        self.res = [int(x) for x in opts.get('id', '').split(',') if x]
        self.deps = [int(x) for x in opts.get('deps', '').split(',') if x]
        self.top = []
        self.no = no


def uncomment(line):
    """Drops a comment: from a # at the start or after a blank, outside quotes, to the end."""
    quote = None
    for k, c in enumerate(line):
        if c in '"\'' and quote in (None, c):
            quote = None if quote else c
        elif c == '#' and not quote and (k == 0 or line[k - 1] in ' \t'):
            return line[:k].rstrip()
    return line.rstrip()


def parse(path):
    entries, stack, lines = [], [], open(path, encoding='utf-8').read().split('\n')
    cont = ''
    for no, line in enumerate(lines, 1):
        if line.rstrip().endswith('\\'):       # a line ending in \ goes on on the next line
            cont += line.rstrip()[:-1] + ' '
            continue
        line, cont = uncomment(cont + line), ''
        if not line.strip():
            continue
        if line.startswith('entry '):
            entries.append(Entry(shlex.split(line), no))
            stack = []
            continue
        node = Node(line.expandtabs(), no)
        if node.type == 'nulls':               # "nulls N": N top-level nulls
            entries[-1].top += [Node('null', no) for _ in range(int(node.args[0]))]
            continue
        if node.type == 'map':                 # the map rows follow as plain lines
            node.rows = []
        while stack and stack[-1].indent >= node.indent:
            stack.pop()
        if stack and stack[-1].type == 'map':
            stack[-1].rows.append(node.type)
            continue
        (stack[-1].kids if stack else entries[-1].top).append(node)
        stack.append(node)
    return entries


class Writer:
    def __init__(self, entries):
        self.entries = entries
        self.byres = {r: e for e in entries for r in e.res}
        self.tops = {}                         # top-level name -> (entry, index)
        for e in entries:
            for k, n in enumerate(e.top):
                if n.name:
                    if n.name in self.tops:
                        n.fail('top-level name %r is used twice' % n.name)
                    self.tops[n.name] = (e, k)

    def entry(self, e):
        self.e, self.count, self.done = e, 0, {}
        body = b''.join(self.value(n, True) for n in e.top)
        return i32(0) + i32(len(e.top)) + i32(self.count) + body

    def ref(self, node, name):
        if name in self.done:
            return i16(self.base() + self.done[name] + 2)
        if name in self.tops:
            owner, k = self.tops[name]
            at = 0
            for r in self.e.deps:
                if self.byres.get(r) is owner:
                    return i16(at + k + 2)
                at += self.tops_of(r)
        node.fail('no object %r in this entry or the top level of its dependencies' % name)

    def base(self):
        return sum(self.tops_of(r) for r in self.e.deps)

    def tops_of(self, r):
        return len(self.byres[r].top) if r in self.byres else 0

    def value(self, n, typed, want=None):
        if n.type == 'null':
            return i16(1)
        if n.type == 'ref':
            return self.ref(n, n.args[0])
        if want and n.type not in want:
            n.fail('%s expected here' % want)
        if n.type not in CODES and n.type != 'map':
            n.fail('unknown type %r' % n.type)
        index = self.count
        self.count += 1
        out = i16(0) + (i8(CODES.get(n.type, 18)) if typed else b'')
        out += self.payload(n)
        if n.name:
            self.done[n.name] = index
        return out

    def payload(self, n):
        t, a = n.type, n.args
        if t == 'text':
            b = ' '.join(a).encode('latin-1').replace(b'|', b'\r') + b'\0'
            return i16(len(b)) + b
        if t == 'shorts':
            v = [num(x) for x in a]
            v += [0] * (-len(v) % 8)
            return i16(len(v) // 8) + b''.join(packed(x) for x in v)
        if t == 'ints':
            return i32(len(a)) + b''.join(i32(num(x)) for x in a)
        if t == 'bytes':
            return i32(len(a)) + bytes(num(x) & 255 for x in a)
        if t == 'sound':
            b = bytes(num(x) & 255 for x in a)
            return i32(0) + i32(len(b)) + b
        if t == 'map':                         # bytes: rows of characters through a legend
            legend = {x[0]: x[2:] for x in a}  # C=V: character C stands for byte V
            cells = bytes(num(legend[c]) & 255 for row in n.rows for c in row)
            return i32(len(cells)) + cells
        if t == 'glyphs':                      # a font's range map: one row per character
            o = dict(x.split('=') for x in a)
            h, adv, lo, hi = (num(o[k]) for k in ('height', 'advance', 'from', 'to'))
            rows = []
            for c in range(lo, hi + 1):        # row: source x y w h, offset x y, advance, code
                rows += [h if c == lo else 0, 0, adv, h, 0, 0, adv, c]
            self.count += 1                    # the rows are an object of their own
            return i16(0) + i16(len(rows) // 8) + b''.join(packed(x) for x in rows) + \
                i32(3 + hi - lo + 1) + i16(0)
        if t in ('int', 'short', 'byte', 'bool'):
            v = num(a[0]) if a[0] not in ('true', 'false') else int(a[0] == 'true')
            return {'int': i32, 'short': i16, 'byte': i8, 'bool': i8}[t](v)
        return self.fields(n)

    def fields(self, n):
        spec = [(f.split(':')[0], f.split(':')[1][0]) for f in TYPES[n.type][1].split()]
        args = {f.split(':')[0]: f.split('=')[1] for f in TYPES[n.type][1].split() if '=' in f}
        known = dict(spec)
        for x in n.args:
            if '=' not in x:
                n.fail('argument %r is not name=value' % x)
            k, v = x.split('=', 1)
            if k not in known:
                n.fail('%s has no field %r' % (n.type, k))
            args[k] = v
        roles = {}
        for c in n.kids:
            roles.setdefault(c.role or 'kid', []).append(c)
        for r in roles:
            if r not in known:
                n.fail('%s has no field %r' % (n.type, r))
        out = b''
        for name, f in spec:
            if f in 'bzhi':
                v = num(args.get(name, '0')) if args.get(name) not in ('true', 'false') \
                    else int(args[name] == 'true')
                out += {'b': i8, 'z': i8, 'h': i16, 'i': i32}[f](v)
            elif f in 'VTFSR':
                got = roles.get(name, [])
                if name in args and f in 'TFV':   # name="text", name=null or name=object
                    v = args[name]
                    got = [Node(('text %s' % shlex.quote(v)) if f == 'T' and v not in (
                        'null',) and not v.startswith('@') else 'null' if v == 'null' else
                        'ref ' + v.lstrip('@'), n.no)]
                if len(got) > 1:
                    n.fail('more than one %s' % name)
                if not got:
                    out += i16(1)
                else:
                    want = UNTYPED.get(f)
                    out += self.value(got[0], f == 'V', (want,) if type(want) is str else want)
            elif f == 'K':
                got = roles.get(name, [])
                out += i16(len(got)) + b''.join(self.value(c, True) for c in got)
            elif f == 'L':
                got = roles.get(name, [])
                out += i32(len(got)) + i32(len(got)) + b''.join(self.value(c, True) for c in got)
        return out


def main(src, outdir):
    entries = parse(src)
    w = Writer(entries)
    n = max([32] + [e.index + 1 for e in entries])
    bodies = [i32(0) + i32(0) + i32(0)] * n
    for e in entries:
        bodies[e.index] = w.entry(e)
    head = 10 + 4 * n
    offsets, at = [], head
    for b in bodies:
        offsets.append(at)
        at += len(b)
    data = i32(0) + i32(at) + i16(n) + b''.join(i32(o) for o in offsets) + b''.join(bodies)
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, 'gamelib.0'), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
