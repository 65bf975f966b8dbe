#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes
where javac and the tests see them, readies their resources for Debian's aapt (v1), runs aapt over the
app's src/main/res and the libraries' res, and writes Robolectric's test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
aar_dir = os.path.join(target, "aar")
res_out = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("monitor-",)


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                jar.extract(name, dest)


def expand_macros(text, macros):
    for _ in range(10):
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def fix_values(text):
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"(<item type=\"id\"[^>]*>)([^<]*)</id>", r"\1\2</item>", text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r"<attr\b[^>]*?name=\"android:[^\"]*\"[^>]*?>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<dimen name=\"([^\"]*)\">([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def prepare_res(name, zf):
    dest = os.path.join(res_out, name, "res")
    shutil.rmtree(os.path.join(res_out, name), ignore_errors=True)
    entries = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
    macros = {}
    for n in entries:
        if n.startswith("res/values") and n.endswith(".xml"):
            for m in re.finditer(r"<macro name=\"([^\"]*)\">([^<]*)</macro>", zf.read(n).decode("utf-8")):
                macros[m.group(1)] = m.group(2).strip()
    for n in entries:
        folder = n.split("/")[1]
        if re.search(r"-v(\d+)", folder) and int(re.search(r"-v(\d+)", folder).group(1)) >= 30:
            continue
        data = zf.read(n)
        path = os.path.join(res_out, name, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        if n.endswith(".xml"):
            text = expand_macros(data.decode("utf-8"), macros)
            if folder.startswith("values"):
                text = fix_values(text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            data = text.encode("utf-8")
        with open(path, "wb") as f:
            f.write(data)
    return dest if os.path.isdir(dest) else None


def main():
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-4]
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as zf:
            if "classes.jar" in zf.namelist():
                extract_jar(zf.read("classes.jar"), test_classes if name.startswith(TEST_ONLY) else classes)
            if name.startswith(TEST_ONLY):
                continue
            m = re.search(r'package="([^"]+)"', zf.read("AndroidManifest.xml").decode("utf-8"))
            if any(n.startswith("res/") for n in zf.namelist()):
                packages.append(m.group(1))
                d = prepare_res(name, zf)
                if d:
                    res_dirs.append(d)
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", framework, "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
    subprocess.run(cmd, check=True)
    app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    props = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                f"android_custom_package={app_package}\n")


if __name__ == "__main__":
    sys.exit(main())
