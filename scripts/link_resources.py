#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (main) and target/test-aars
(test only), puts their classes on the class paths, links src/main/res with each library's res
as an overlay through Debian's aapt, compiles the generated R classes, and writes the config
file that tells Robolectric where the manifest and the linked resources are.
Usage: link_resources.py <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
TARGET = os.path.abspath('target')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
CLASSES = os.path.join(TARGET, 'classes')
TEST_CLASSES = os.path.join(TARGET, 'test-classes')
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')
R_DIR = os.path.join(TARGET, 'generated-sources', 'r')
RESOURCES = os.path.join(TARGET, 'resources.ap_')
# aapt v1 does not know aapt2's short form of an id resource.
SHORT_ID = re.compile(r'<id\s+name="([^"]+)"\s*/>')


def unpack(aar, classes_dir):
    """Unzips one AAR; its jars go to classes_dir. Returns (res dir or None, package or None)."""
    out = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
    res = os.path.join(out, 'res')
    if not os.path.isdir(res):
        return None, None
    for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(values, encoding='utf-8') as f:
            text = f.read()
        fixed = SHORT_ID.sub(r'<item type="id" name="\1"/>', text)
        if fixed != text:
            with open(values, 'w', encoding='utf-8') as f:
                f.write(fixed)
    r_txt = os.path.join(out, 'R.txt')
    package = None
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
    return res, package


def main():
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar')))
    names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages = [], []
    for aar in main_aars:
        res, package = unpack(aar, CLASSES)
        if res:
            res_dirs.append(res)
        if package:
            packages.append(package)
    for aar in sorted(glob.glob(os.path.join(TARGET, 'test-aars', '*.aar'))):
        if os.path.basename(aar) not in names:
            unpack(aar, TEST_CLASSES)

    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-S', os.path.abspath('src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-I', FRAMEWORK, '--extra-packages', ':'.join(sorted(set(packages))),
            '-J', R_DIR, '-F', RESOURCES]
    subprocess.run(cmd, check=True)
    sources = glob.glob(os.path.join(R_DIR, '**', 'R.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '-d', CLASSES] + sources, check=True)

    config = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, RESOURCES, 'com.tl.appshare'))


if __name__ == '__main__':
    main()
