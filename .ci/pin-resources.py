#!/usr/bin/env python3
"""Pins every resource under src/main/res to the id that the committed R.java gives it.

Writes src/main/res/values/public.xml, and values/ids.xml with every @+id/ that a layout or
xml file declares, keeping the ids it already lists (aapt accepts an id in public.xml only when values declare it).
Run from the project's root after adding or removing a resource."""
import os, re, sys

RES = "src/main/res"
ids = {}
cls = None
for line in open("src/main/java/com/melvovio/Creativa3213/R.java"):
	m = re.search(r"class (\w+)", line)
	if m:
		cls = m.group(1)
	m = re.search(r"int (\w+)=(0x[0-9a-f]+);", line)
	if m and cls != "styleable":
		ids[(cls, m.group(1))] = m.group(2)

found, declared = set(), set()
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
	"string-array": "array", "integer-array": "array", "array": "array", "bool": "bool", "integer": "integer"}
for d in sorted(os.listdir(RES)):
	kind = d.split("-")[0]
	for f in sorted(os.listdir(os.path.join(RES, d))):
		text = open(os.path.join(RES, d, f), encoding="utf-8", errors="replace").read()
		if kind == "values":
			if f == "ids.xml":
				declared.update(re.findall(r"name=\"(\w+)\"", text))
			if f in ("public.xml", "ids.xml"):
				continue
			for tag, name in re.findall(r"<(string-array|integer-array|string|color|dimen|style|attr|array|bool|integer)\s[^>]*?name=\"([\w.]+)\"", text):
				found.add((VALUE_TAGS[tag], name.replace(".", "_")))
			for t, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"(\w+)\"", text):
				found.add((t, name))
		else:
			found.add((kind, f.split(".")[0]))
		if kind in ("layout", "xml", "menu"):
			declared.update(re.findall(r"@\+id/(\w+)", text))

for name in sorted(declared):
	found.add(("id", name))
unknown = sorted(k for k in found if k not in ids)
if unknown:
	sys.exit("not in R.java: " + ", ".join("%s/%s" % k for k in unknown))

with open(os.path.join(RES, "values", "ids.xml"), "w") as out:
	out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for name in sorted(n for t, n in found if t == "id"):
		out.write('\t<item type="id" name="%s"/>\n' % name)
	out.write("</resources>\n")
with open(os.path.join(RES, "values", "public.xml"), "w") as out:
	out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for t, name in sorted(found, key=lambda k: ids[k]):
		out.write('\t<public type="%s" name="%s" id="%s"/>\n' % (t, name, ids[(t, name)]))
	out.write("</resources>\n")
print("%d resources pinned" % len(found))
