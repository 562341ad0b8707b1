#!/usr/bin/env python3
"""Links the app's resources and those of the unpacked AARs with Debian's aapt (aapt1).

Writes target/resources.ap_, the libraries' R classes (target/generated-sources/r) and
com/android/tools/test_config.properties, which tells Robolectric where the resources are.
The app keeps its own R.java: a public.xml made from it pins each id that src/main/res defines.
aapt1 reads no aapt2-only syntax, so the AARs' resources are converted in target/, never in place.
"""
import glob
import os
import re
import shutil
import subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
AARS = os.path.join(T, "libs", "aar")
APP_RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/priretor/collectionapp/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.priretor.collectionapp"


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def to_aapt1(res_dir):
    """Rewrites the aapt2-only forms that aapt1 refuses."""
    for path in glob.glob(os.path.join(res_dir, "*", "*.xml")):
        text = read(path)
        kind = os.path.basename(os.path.dirname(path))
        if kind.startswith("values"):
            text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
            text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
            text = re.sub(r"(<attr) format=\"[^\"]*\"( name=\"android:[^\"]+\")", r"\1\2", text)
        elif kind.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        write(path, text)


def defined(res_dir):
    """The (type, name) pairs that the app's own resource files define."""
    found = set()
    for path in glob.glob(os.path.join(res_dir, "*", "*")):
        kind = os.path.basename(os.path.dirname(path)).split("-")[0]
        name = os.path.basename(path).split(".")[0]
        text = read(path) if path.endswith(".xml") else ""
        if kind == "values":
            for tag, value in re.findall(r"<(\w+(?:-array)?)\s+name=\"([^\"]+)\"", text):
                tag = {"string-array": "array", "integer-array": "array", "declare-styleable": ""}.get(tag, tag)
                if tag == "item":
                    continue
                found.add((tag, value.replace(".", "_")))
            for value in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", text):
                found.add(("id", value))
        else:
            found.add((kind, name))
        for value in re.findall(r"@\+id/(\w+)", text):
            found.add(("id", value))
    return found


def public_xml(res_dir):
    have = defined(res_dir)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind, body in re.findall(r"class (\w+) \{(.*?)\n    \}", read(R_JAVA), re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            if (kind, name) in have:
                style_name = name.replace("_", ".") if kind == "style" else name
                lines.append(f'    <public type="{kind}" name="{style_name}" id="0x{int(value):08x}"/>')
    lines.append("</resources>")
    write(os.path.join(res_dir, "values", "public.xml"), "\n".join(lines) + "\n")
    # aapt1 checks public ids before it reads the layouts' @+id, so each id is declared here too.
    ids = "".join(f'    <item type="id" name="{name}"/>\n' for kind, name in sorted(have) if kind == "id")
    write(os.path.join(res_dir, "values", "ids.xml"), f'<?xml version="1.0" encoding="utf-8"?>\n<resources>\n{ids}</resources>\n')


def main():
    out_res = os.path.join(T, "res")
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(out_res, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)

    shutil.copytree(APP_RES, os.path.join(out_res, "app"))
    public_xml(os.path.join(out_res, "app"))

    res_args, packages = [], []
    for aar in sorted(glob.glob(os.path.join(AARS, "*"))):
        res = os.path.join(aar, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        copy = os.path.join(out_res, os.path.basename(aar))
        shutil.copytree(res, copy)
        to_aapt1(copy)
        res_args += ["-S", copy]
        packages.append(re.search(r"package=\"([^\"]+)\"", read(os.path.join(aar, "AndroidManifest.xml"))).group(1))

    apk = os.path.join(T, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
                    "-S", os.path.join(out_res, "app")] + res_args +
                   ["-J", gen, "-F", apk, "--extra-packages", ":".join(packages)], check=True)
    # The app's R is the given R.java; aapt's copy of it would clash.
    os.remove(os.path.join(gen, *PACKAGE.split("."), "R.java"))

    write(os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties"),
          f"android_resource_apk={apk}\nandroid_merged_manifest={MANIFEST}\nandroid_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
