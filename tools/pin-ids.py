#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that res/ defines, pinned to the id the committed R.java gives it.
With --check DIR (aapt's -J output) it compares aapt's generated R with the committed one instead. Run from the repo root."""
import glob, os, re, sys, xml.etree.ElementTree as ET

RES = 'src/main/res'
def committed(path='src/main/java/com/jalvotra/expenser/R.java'):
    ids, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind != 'styleable': ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids

def defined():
    out = set()
    for d in glob.glob(RES + '/*/'):
        kind = os.path.basename(d.rstrip('/')).split('-')[0]
        for f in glob.glob(d + '*'):
            name = os.path.basename(f)
            if kind != 'values':
                out.add((kind, name.split('.')[0]))
            if f.endswith('.xml') and name != 'public.xml':  # public.xml is this script's output
                text = open(f, encoding='utf-8').read()
                out.update(('id', i) for i in re.findall(r'@\+id/(\w+)', text))
                if kind == 'values':
                    for e in ET.parse(f).getroot():
                        t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(e.tag, e.tag)
                        if e.tag == 'item': t = e.get('type')
                        if e.tag == 'declare-styleable':
                            out.update(('attr', a.get('name')) for a in e)
                        elif t:
                            out.add((t, e.get('name').replace('.', '_')))
    return out

ids = committed()
if len(sys.argv) > 2 and sys.argv[1] == '--check':
    gen = committed(glob.glob(sys.argv[2] + '/**/R.java', recursive=True)[0])
    bad = [k for k in gen if ids.get(k) != gen[k]]
    if bad: print('\n'.join('%s/%s: aapt 0x%x, R.java %s' % (k[0], k[1], gen[k], hex(ids[k]) if k in ids else 'none') for k in bad))
    sys.exit(1 if bad else 0)
rows = sorted(defined())
missing = [k for k in rows if k not in ids]
if missing: sys.exit('not in R.java: %s' % missing)
with open(RES + '/values/public.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Made by tools/pin-ids.py: each resource keeps the id the committed R.java gives it. -->\n<resources>\n')
    for k in rows:
        if k[0] == 'id':  # aapt wants ids that layouts declare with @+id defined as values too
            f.write('    <item type="id" name="%s" />\n' % k[1])
        f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (k[0], k[1], ids[k]))
    f.write('</resources>\n')
