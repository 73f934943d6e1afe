#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml so that aapt gives every resource in res/ the
number that the given R.java holds for it. Run from the project's root after adding a resource."""
import os, re, sys
import xml.etree.ElementTree as ET

RES = "src/main/res"
R_JAVA = "src/main/java/com/rentarex/ideye/R.java"
GENERATED = ("public.xml", "ids.xml")
VALUE_TYPES = {"string-array": "array", "integer-array": "array", "declare-styleable": None}


def r_numbers():
    numbers, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            numbers[(kind, m.group(1))] = int(m.group(2))
    return numbers


def defined():
    found, ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                if name.endswith(".xml"):
                    ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
            elif name not in GENERATED:
                for item in ET.parse(path).getroot():
                    kind_of = VALUE_TYPES.get(item.tag, item.get("type", item.tag) if item.tag == "item" else item.tag)
                    if kind_of:
                        found.add((kind_of, item.get("name")))
    return found | {("id", i) for i in ids}


def main():
    numbers = r_numbers()
    found = defined()
    unknown = sorted(f for f in found if f not in numbers)
    if unknown:
        sys.exit("not in R.java: " + ", ".join("%s/%s" % f for f in unknown))
    values = os.path.join(RES, "values")
    with open(os.path.join(values, "ids.xml"), "w", encoding="utf-8") as out:
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
        for i in sorted(i for (kind, i) in found if kind == "id"):
            out.write("    <item type=\"id\" name=\"%s\"/>\n" % i)
        out.write("</resources>\n")
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as out:
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
        for kind, name in sorted(found):
            out.write("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n" % (kind, name, numbers[(kind, name)]))
        out.write("</resources>\n")


if __name__ == "__main__":
    main()
