#!/usr/bin/env python3
"""Build step (run by Maven at generate-sources): unpacks the AndroidX AARs that
dependency:copy-dependencies put in target/aar, gathers their classes into
target/aar-classes, and compiles the app's res with theirs through Debian's aapt
into target/resources.ap_. A public.xml made from the committed R.java pins every
app id; aapt's R goes into each AAR's package (the app keeps its committed R)."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1] if len(sys.argv) > 1 else "."
target = os.path.join(base, "target")
aars = os.path.join(target, "aar")
classes = os.path.join(target, "aar-classes")
gen = os.path.join(target, "generated-sources", "aar-r")
r_out = os.path.join(target, "aapt-r")
manifest_xml = os.path.join(base, "src/main/AndroidManifest.xml")
r_path = os.path.join(base, "src/main/java/com/lannelix/rapscan/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"

aar_files = sorted(glob.glob(os.path.join(aars, "*.aar")))
inputs = [manifest_xml, r_path, __file__] + glob.glob(os.path.join(base, "src/main/res", "**"), recursive=True) + aar_files
apk = os.path.join(target, "resources.ap_")
if os.path.exists(apk) and os.path.isdir(gen) and os.path.getmtime(apk) > max(os.path.getmtime(f) for f in inputs):
    sys.exit(0)  # nothing changed since the last run

for d in (classes, gen, r_out):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

res_dirs, packages = [], set()
for aar in aar_files:
    out = aar[:-4]
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.add(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(out, "res")
    if not os.path.isdir(res):
        continue
    res_dirs.append(res)
    for xml in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(xml, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        if fixed != text:
            open(xml, "w", encoding="utf-8").write(fixed)

# public.xml from the committed R.java: every app resource keeps its id
r_java = open(r_path, encoding="utf-8").read()
public, ids = [], []
for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
        if kind == "style":
            name = name.replace("_", ".")
        public.append(f'  <public type="{kind}" name="{name}" id="{value}"/>')
        if kind == "id":
            ids.append(f'  <item type="id" name="{name}"/>')
pub_dir = os.path.join(target, "public-res", "values")
os.makedirs(pub_dir, exist_ok=True)
with open(os.path.join(pub_dir, "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n" + "\n".join(ids + public) + "\n</resources>\n")

cmd = ["aapt", "package", "-f", "-M", manifest_xml,
       "-S", os.path.join(target, "public-res"), "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "--auto-add-overlay", "-J", r_out, "-F", apk]
subprocess.run(cmd, check=True)

r_text = open(os.path.join(r_out, "R.java"), encoding="utf-8").read()
# androidx.core reads ColorStateListItem_android_lStar (API 31), which aapt v1 can't compile: put it back
m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)\}", r_text)
attrs = [a.strip() for a in m.group(2).split(",") if a.strip()]
attrs_new = sorted(attrs + [LSTAR], key=lambda a: int(a, 16))
r_text = r_text[:m.start()] + m.group(1) + "\n            " + ", ".join(attrs_new) + "\n        }" + r_text[m.end():]
def reindex(match):
    name, idx = match.group(1), int(match.group(2))
    return f"public static final int ColorStateListItem_{name} = {attrs_new.index(attrs[idx])};"
r_text = re.sub(r"public static final int ColorStateListItem_(\w+) = (\d+);", reindex, r_text)
r_text = r_text.replace("public static final class styleable {",
    "public static final class styleable {\n        public static final int ColorStateListItem_android_lStar = "
    + str(attrs_new.index(LSTAR)) + ";", 1)
for pkg in sorted(packages):
    d = os.path.join(gen, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write(re.sub(r"^package [\w.]+;", f"package {pkg};", r_text, count=1, flags=re.M))
