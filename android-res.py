#!/usr/bin/env python3
"""Android build step for Maven (run from the project dir, phase generate-sources).

Input : target/aars/*.aar (copied there by maven-dependency-plugin copy-dependencies),
        src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional).
Output: - the classes of every AAR (classes.jar + libs/*.jar) unpacked into target/classes,
          so javac, kotlinc and surefire all see them;
        - target/generated-sources/r: R.java of the app (aapt v1) + one small R per library
          package whose nested classes extend the app's (library bytecode reads R fields
          with getstatic, which the JVM resolves through the superclass);
        - target/resources.ap_ : the resource apk (app + library res) for Robolectric;
        - target/test-classes/com/android/tools/test_config.properties pointing at it
          (Robolectric 4.18 reads android_merged_manifest, android_resource_apk,
          android_custom_package from it; assets travel inside the apk via aapt -A).
"""
import os, re, shutil, subprocess, sys, zipfile

T = 'target'
AARS, RES_OUT, GEN = f'{T}/aars', f'{T}/aar-res', f'{T}/generated-sources/r'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'  # API 29, Debian android-framework-res
ANDROID_ALL = sys.argv[1]         # org.robolectric:android-all jar (its android.R gives the newer ids)
MANIFEST, SRC_RES, ASSETS = 'src/main/AndroidManifest.xml', 'src/main/res', 'src/main/assets'
RES = f'{T}/app-res'             # copy of src/main/res with res/navigation turned into res/xml

def package_of(manifest_text):
    return re.search(r'package="([^"]+)"', manifest_text).group(1)

# the AARs are unpacked once per change of the pom
STAMP = f'{RES_OUT}/.stamp'
fresh = not (os.path.exists(STAMP) and os.path.getmtime(STAMP) > os.path.getmtime('pom.xml'))
for d in ((RES_OUT,) if fresh else ()) + (GEN, RES):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(GEN)
os.makedirs(RES_OUT, exist_ok=True)

# 1. unpack every AAR: classes into target/classes, res + manifest into target/aar-res/<name>
lib_res, lib_pkgs = [], []
for aar in sorted(os.listdir(AARS)):
    if not aar.endswith('.aar'):
        continue
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
        for e in (z.namelist() if fresh else ()):
            if e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar')):
                z.extract(e, f'{RES_OUT}/{name}')
                with zipfile.ZipFile(f'{RES_OUT}/{name}/{e}') as j:
                    for c in j.namelist():   # keep META-INF/*.kotlin_module: kotlinc needs them
                        if c.endswith('.class') and 'module-info' not in c or c.endswith('.kotlin_module'):
                            j.extract(c, f'{T}/classes')
            elif e.startswith('res/') and not e.endswith('/'):
                z.extract(e, f'{RES_OUT}/{name}')
        lib_pkgs.append(package_of(z.read('AndroidManifest.xml').decode('utf-8')))
    if os.path.isdir(f'{RES_OUT}/{name}/res'):
        lib_res.append(f'{RES_OUT}/{name}/res')
open(STAMP, 'w').close()

# 2. aapt v1 knows no res/navigation type: compile nav graphs as res/xml (R.navigation is
#    added back below as an alias of R.xml); and make AAPT2-era library res acceptable
shutil.copytree(SRC_RES, RES)
nav_graphs = []
for sub in sorted(os.listdir(RES)):
    if sub == 'navigation' or sub.startswith('navigation-'):
        dst = f'{RES}/xml' + sub[len('navigation'):]
        os.makedirs(dst, exist_ok=True)
        for f in os.listdir(f'{RES}/{sub}'):
            shutil.move(f'{RES}/{sub}/{f}', f'{dst}/{f}')
            nav_graphs.append(f[:-4])
        os.rmdir(f'{RES}/{sub}')
macro_re = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
files = []
for r in [RES] + lib_res:            # the app's res copy gets the same fixes
    for root, _, fs in os.walk(r):
        files += [os.path.join(root, f) for f in fs if f.endswith('.xml')]
texts = {p: open(p, encoding='utf-8').read() for p in files}
macros = {m.group(1): m.group(2).strip() for t in texts.values() for m in macro_re.finditer(t)}

def dedupe_styleable(m):            # AAPT2 tolerates an attr listed twice in one styleable
    seen, out = set(), []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if a and a.group(1) in seen:
            continue
        if a:
            seen.add(a.group(1))
        out.append(line)
    return '\n'.join(out)

for p, t in texts.items():
    o = t
    t = macro_re.sub('', t)                                   # <macro> is AAPT2-only: inline it
    for _ in range(5):
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe_styleable, t, flags=re.S)
    if not os.path.basename(os.path.dirname(p)).startswith('values'):
        t = t.replace('"@id/', '"@+id/')                       # aapt v1: no forward @id refs
    t = t.replace('@navigation/', '@xml/')
    if t != o:
        open(p, 'w', encoding='utf-8').write(t)

# 3. framework resources newer than API 29 that library res names (android:lStar,
#    @android:color/system_accent1_600, ...): declared with their real ids, read from
#    android-all's android.R, in a small extra framework package (aapt -x => package id
#    0x01) that aapt then gets as a second -I
def aapt(args):
    p = subprocess.run(['aapt'] + args, capture_output=True, text=True)
    out = [l for l in (p.stdout + p.stderr).splitlines() if l.strip() and 'ResourceType W' not in l and 'Package not found for resource' not in l]
    if p.returncode:
        sys.exit('\n'.join(out) + f'\naapt failed ({p.returncode})')
    return out

fwext = f'{T}/fwext'
decl = []
if fresh or not os.path.exists(f'{fwext}/fwext.apk'):
    have = set(re.findall(r'spec resource 0x\w+ android:(\w+/\w+):', '\n'.join(aapt(['dump', 'resources', FRAMEWORK]))))
    kinds = {'attr': '<attr name="{}"/>', 'color': '<color name="{}">#0000</color>',
             'dimen': '<dimen name="{}">0dp</dimen>', 'integer': '<integer name="{}">0</integer>',
             'bool': '<bool name="{}">false</bool>', 'string': '<string name="{}"></string>'}
    with zipfile.ZipFile(ANDROID_ALL) as z:
        for k in kinds:
            z.extract(f'android/R${k}.class', f'{fwext}/cls')
    javap = subprocess.run(['javap', '-constants', '-cp', f'{fwext}/cls'] + [f'android.R${k}' for k in kinds],
                           capture_output=True, text=True, check=True).stdout
    kind = None
    for line in javap.splitlines():
        m = re.match(r'public final class android\.R\$(\w+)', line)
        kind = m.group(1) if m else kind
        m = re.match(r'\s+public static final int (\w+) = (\d+);', line)
        if m and f'{kind}/{m.group(1)}' not in have:
            decl.append(kinds[kind].format(m.group(1)))
            decl.append(f'<public type="{kind}" name="{m.group(1)}" id="0x{int(m.group(2)):08x}"/>')
    os.makedirs(f'{fwext}/res/values', exist_ok=True)
    open(f'{fwext}/AndroidManifest.xml', 'w').write('<manifest package="android"/>\n')
    open(f'{fwext}/res/values/values.xml', 'w').write('<resources>\n' + '\n'.join(decl) + '\n</resources>\n')
    aapt(['package', '-f', '-x', '-M', f'{fwext}/AndroidManifest.xml', '-S', f'{fwext}/res', '-F', f'{fwext}/fwext.apk'])

# 4. compile all res: app first (wins), then every library as an overlay
app_pkg = package_of(open(MANIFEST, encoding='utf-8').read())
args = ['package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', RES]
for r in lib_res:
    args += ['-S', r]
if os.path.isdir(ASSETS):
    args += ['-A', ASSETS]
for line in aapt(args + ['-I', FRAMEWORK, '-I', f'{fwext}/fwext.apk', '-J', GEN, '-F', f'{T}/resources.ap_']):
    print(line)

# 5. R for each library package: subclasses of the app's R classes (made non-final)
app_r = f'{GEN}/{app_pkg.replace(".", "/")}/R.java'
src = open(app_r, encoding='utf-8').read().replace('public static final class ', 'public static class ')
if nav_graphs:
    alias = ''.join(f'        public static final int {n} = xml.{n};\n' for n in sorted(set(nav_graphs)))
    src = src[:src.rstrip().rfind('}')] + f'    public static class navigation {{\n{alias}    }}\n}}\n'
open(app_r, 'w', encoding='utf-8').write(src)
r_kinds = re.findall(r'public static class (\w+) \{', src)
for pkg in sorted(set(lib_pkgs) - {app_pkg}):
    os.makedirs(f'{GEN}/{pkg.replace(".", "/")}', exist_ok=True)
    body = ''.join(f'    public static final class {k} extends {app_pkg}.R.{k} {{}}\n' for k in r_kinds)
    open(f'{GEN}/{pkg.replace(".", "/")}/R.java', 'w').write(f'package {pkg};\n\npublic final class R {{\n{body}}}\n')

# 6. tell Robolectric where the binary resources are
cfg = f'{T}/test-classes/com/android/tools'
os.makedirs(cfg, exist_ok=True)
with open(f'{cfg}/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath(MANIFEST)}\n'
            f'android_resource_apk={os.path.abspath(T + "/resources.ap_")}\n'
            f'android_custom_package={app_pkg}\n')
print(f'android-res: {len(lib_res)} library res dirs, {len(set(lib_pkgs))} R packages, {len(macros)} macros inlined, {len(decl)//2} newer framework res declared')
