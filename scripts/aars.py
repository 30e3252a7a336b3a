#!/usr/bin/env python3
"""Build step run by the pom (exec-maven-plugin, generate-sources).

Maven resolves the AARs but puts none of them on a class path. This script:
- unzips each AAR listed in target/aars.txt, its classes into target/aar-classes (one folder of
  their own, given to kotlinc, javac and surefire);
- compiles src/main/res with the libraries' res/ by Debian's aapt into target/resources.ap_ and
  writes R.java for com.galsalor and, from each library's R.txt, R.java for its package with the
  same ids;
- writes com/android/tools/test_config.properties, which points Robolectric at the resource
  package and the manifest.
Usage: aars.py TARGET_DIR
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip_aars(target, listing):
    aars_dir = os.path.join(target, "aars")
    classes = os.path.join(target, "aar-classes")
    stamp = os.path.join(target, "aars.stamp")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(listing):
        return aars_dir
    shutil.rmtree(aars_dir, ignore_errors=True)
    shutil.rmtree(classes, ignore_errors=True)
    os.makedirs(classes)
    with open(listing) as f:
        paths = [p for p in f.read().strip().split(os.pathsep) if p]
    for aar in paths:
        parts = aar.split(os.sep)
        # group's last part, artifact and version: keeps the two runtime-1.1.1.aar apart
        folder = os.path.join(aars_dir, "-".join(parts[-4:-1]))
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    open(stamp, "w").close()
    return aars_dir


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    out = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(src_dir, package, symbols, wanted):
    types = {}
    for key in wanted:
        if key in symbols:
            types.setdefault(key[0], []).append(key[1])
    lines = ["/* Written by scripts/aars.py from the app's R.txt. */", "package %s;" % package, "",
             "public final class R {"]
    for t in sorted(types):
        lines.append("    public static final class %s {" % t)
        for name in sorted(types[t]):
            kind, value = symbols[(t, name)]
            lines.append("        public static final %s %s = %s;" % (kind, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(src_dir, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    target = os.path.abspath(sys.argv[1])
    root = os.getcwd()
    aars_dir = unzip_aars(target, os.path.join(target, "aars.txt"))
    libraries = sorted(os.listdir(aars_dir))
    r_src = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_src, ignore_errors=True)
    os.makedirs(r_src)
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-I", FRAMEWORK, "-J", r_src, "-F", os.path.join(target, "resources.ap_"),
           "--output-text-symbols", target, "-S", os.path.join(root, "src", "main", "res")]
    for lib in libraries:
        res = os.path.join(aars_dir, lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            cmd += ["-S", res]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(target, "R.txt"))
    for lib in libraries:
        lib_r = os.path.join(aars_dir, lib, "R.txt")
        lib_manifest = os.path.join(aars_dir, lib, "AndroidManifest.xml")
        if not (os.path.exists(lib_r) and os.path.getsize(lib_r) and os.path.exists(lib_manifest)):
            continue
        with open(lib_manifest) as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package != "com.galsalor":
            write_r(r_src, package, symbols, read_symbols(lib_r))
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=com.galsalor\n")


if __name__ == "__main__":
    main()
