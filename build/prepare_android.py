#!/usr/bin/env python3
"""Prepares the Android parts of the Maven build (run by exec-maven-plugin in generate-sources).

1. Copies src/main/java, less the files named in build/excluded-sources.txt, to target/build-sources.
2. Unpacks each AAR that Maven resolved (target/aars-*.txt) and puts its classes on the class path
   (target/classes, or target/test-classes for test-only AARs).
3. Copies each AAR's res with the mechanical changes that Debian's aapt v1 needs, never touching ~/.m2.
4. Runs aapt over the app's res and every AAR's res: R for the app and the library packages, and the
   resource apk that Robolectric loads (named in test_config.properties).
The app's res gets a generated values/public.xml that pins each resource that exists to the id that
AppResources.java gives it, so R.x.y == AppResources.x.y.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
TARGET = os.path.join(BASE, 'target')
JAVA = os.path.join(BASE, 'src/main/java')
RES = os.path.join(BASE, 'src/main/res')
ASSETS = os.path.join(BASE, 'src/main/assets')
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RESOURCES = os.path.join(JAVA, 'com/melvidex/bilinovel/AppResources.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.melvidex.bilinovel'


def copy_sources():
    excluded = set()
    with open(os.path.join(BASE, 'build/excluded-sources.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                excluded.add(line)
    out = os.path.join(TARGET, 'build-sources')
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(JAVA):
        for name in files:
            src = os.path.join(root, name)
            rel = os.path.relpath(src, JAVA)
            if rel in excluded or not name.endswith(('.java', '.kt')):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(src, dst)
    # the ad SDK and uCrop stand-ins compile with the app
    for stub in (os.path.join(BASE, 'stubs/ads'), os.path.join(BASE, 'stubs/ucrop')):
        if os.path.isdir(stub):
            shutil.copytree(stub, out, dirs_exist_ok=True)


def read_paths(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    text = open(path, encoding='utf-8').read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unzip_classes(jar_bytes_path, dest):
    with zipfile.ZipFile(jar_bytes_path) as z:
        for info in z.infolist():
            n = info.filename
            if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions'):
                continue
            # Kotlin needs the .kotlin_module files to see top-level functions (core-ktx etc.).
            if not (n.endswith('.class') or n.endswith('.kotlin_module')):
                continue
            z.extract(info, dest)


def unpack_aars():
    main = read_paths('aars-main.txt')
    test = [p for p in read_paths('aars-test.txt') if p not in main]
    aars = []
    for path, dest in [(p, 'classes') for p in main] + [(p, 'test-classes') for p in test]:
        name = os.path.basename(path)[:-4]
        folder = os.path.join(TARGET, 'aars', name)
        marker = os.path.join(folder, '.unpacked-' + dest)
        if not os.path.exists(marker):
            shutil.rmtree(folder, ignore_errors=True)
            with zipfile.ZipFile(path) as z:
                z.extractall(folder)
            fix_res(folder)
            open(marker, 'w').close()
        # extracted on every build: the compilers may drop class files they take for their own
        out = os.path.join(TARGET, dest)
        libs = os.path.join(folder, 'libs')
        jars = [os.path.join(folder, 'classes.jar')]
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                unzip_classes(jar, out)
        if dest == 'classes':
            aars.append(folder)
    return aars


VERSION_QUALIFIER = re.compile(r'-v(\d+)$')


def fix_res(folder):
    res = os.path.join(folder, 'res')
    if not os.path.isdir(res):
        return
    for sub in os.listdir(res):
        m = VERSION_QUALIFIER.search(sub)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, sub))
    for root, _, files in os.walk(res):
        for name in files:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(root, name)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', new)
            new = new.replace('name="android:lStar"', 'name="android_lStar"')
            new = new.replace('android:lStar=', 'app:android_lStar=') if 'xmlns:app=' in new else new
            if '<declare-styleable' in new:
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def resource_names(res_dirs):
    """Names of the resources in the given res folders, by type; ids from @+id and <item type="id">."""
    found = {}
    ids = set()
    for res in res_dirs:
        if not os.path.isdir(res):
            continue
        for sub in os.listdir(res):
            kind = sub.split('-')[0]
            folder = os.path.join(res, sub)
            for name in os.listdir(folder):
                path = os.path.join(folder, name)
                if kind == 'values':
                    text = open(path, encoding='utf-8').read()
                    for tag, rname in re.findall(r'<(string|color|dimen|style|item type="id"|bool|integer|array|string-array|attr|declare-styleable)\s+name="([^"]+)"', text):
                        t = 'id' if tag.startswith('item') else tag
                        t = 'array' if t == 'string-array' else t
                        found.setdefault(t, set()).add(rname)
                    for rname, rtype in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
                        found.setdefault(rtype, set()).add(rname)
                else:
                    found.setdefault(kind, set()).add(name.split('.')[0])
                    if name.endswith('.xml'):
                        ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', open(path, encoding='utf-8').read()))
    found.setdefault('id', set()).update(ids)
    return found, ids


def app_res_with_public(generated):
    app = os.path.join(generated, 'res-app')
    shutil.rmtree(app, ignore_errors=True)
    if os.path.isdir(RES):
        shutil.copytree(RES, app)
    os.makedirs(os.path.join(app, 'values'), exist_ok=True)
    found, _ = resource_names([app])
    pinned = []
    src = open(APP_RESOURCES, encoding='utf-8').read()
    for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', src, re.S):
        kind = m.group(1)
        if kind == 'anim':  # aapt v1 can't pin type 0x01 to anything but attr
            continue
        names = found.get(kind, set())
        if kind == 'style':
            names = {n.replace('.', '_'): n for n in names}
        else:
            names = {n: n for n in names}
        for rname, value in re.findall(r'public static int (\w+) =\s*(\d+);', m.group(2)):
            if rname in names:
                pinned.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, names[rname], int(value)))
    with open(os.path.join(app, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(pinned))
    return app


def run_aapt(aars):
    generated = os.path.join(TARGET, 'generated-res')
    os.makedirs(generated, exist_ok=True)
    app = app_res_with_public(generated)
    lib_res = [os.path.join(a, 'res') for a in aars if os.path.isdir(os.path.join(a, 'res'))]
    _, ids = resource_names([app] + lib_res)
    extra = os.path.join(generated, 'res-ids')
    os.makedirs(os.path.join(extra, 'values'), exist_ok=True)
    with open(os.path.join(extra, 'values', 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write('    <attr name="android_lStar" format="float"/>\n</resources>\n')
    packages = []
    for a in aars:
        rtxt = os.path.join(a, 'R.txt')
        manifest = os.path.join(a, 'AndroidManifest.xml')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and os.path.exists(manifest):
            pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
            if pkg not in packages and pkg != PACKAGE:
                packages.append(pkg)
    r_dir = os.path.join(TARGET, 'generated-sources', 'aapt')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, 'bilinovel.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK, '-S', app]
    for r in lib_res:
        cmd += ['-S', r]
    cmd += ['-S', extra]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    cmd += ['-J', r_dir, '-F', apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, apk, PACKAGE))


def main():
    copy_sources()
    aars = unpack_aars()
    run_aapt(aars)


if __name__ == '__main__':
    main()
