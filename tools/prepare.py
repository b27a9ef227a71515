#!/usr/bin/env python3
"""The build's generate-sources step, in place of the Android Gradle plugin that this machine lacks.

Maven can't walk AARs, so tools/android-deps.txt lists the libraries' whole closure (group:artifact:version:type[:scope]).
This step resolves them in one Maven run, unpacks their classes into target/classes (test ones into target/test-classes),
compiles the app's and the libraries' resources with Debian's aapt into target/resources.apk (after mending what aapt v1
can't read), writes and compiles R for the app and each library package, tells Robolectric where all of it lies, and
makes the self-signed certificate of the backend stand-in (stubs/backend.py) with a trust store for the tests' JVM.
"""
import glob, hashlib, io, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PKG = 'com.synerel.two_d_admin'
ANDROID = '{http://schemas.android.com/apk/res/android}'
HOSTS = ['admin-backend.example', 'admin-api.example', 'admin-server.example', 'api.example']
# android: attributes that the libraries read at run time but that API 29's framework-res.apk doesn't make public.
LATER_ATTRS = {'lStar': 0x01010647}
REF = re.compile(r'([@?])(\*?)android:(?:(\w+)/)?([\w.]+)')

for prefix, uri in [('android', ANDROID[1:-1]), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('tools', 'http://schemas.android.com/tools'), ('aapt', 'http://schemas.android.com/aapt')]:
    ET.register_namespace(prefix, uri)


def run(*cmd, quiet=False):
    subprocess.run(cmd, check=True, capture_output=quiet)


def digest(paths):
    h = hashlib.sha256()
    for p in sorted(paths):
        h.update(p.encode())
        h.update(open(p, 'rb').read())
    return h.hexdigest()


def stamped(name, paths, step):
    """Runs step unless the files it reads are unchanged since its last run."""
    stamp, value = os.path.join(T, name + '.stamp'), digest(paths)
    if os.path.exists(stamp) and open(stamp).read() == value:
        return
    step()
    open(stamp, 'w').write(value)


def read_deps():
    deps = []
    for line in open(os.path.join(ROOT, 'tools', 'android-deps.txt')):
        if line.strip():
            g, a, v, t, *scope = line.strip().split(':')
            deps.append((g, a, v, t, scope[0] if scope else 'compile'))
    return deps


def fetch(deps):
    """Resolves every listed artifact in one Maven run, each without its own dependencies."""
    out = os.path.join(T, 'deps')
    os.makedirs(out, exist_ok=True)
    items = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
                    '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                    for g, a, v, t, _ in deps)
    with open(os.path.join(out, 'pom.xml'), 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId>'
                f'<version>1</version><dependencies>{items}</dependencies></project>')
    run('mvn', '-q', '-B', '-f', os.path.join(out, 'pom.xml'),
        'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies',
        '-DoutputDirectory=' + out, '-Dmdep.prependGroupId=true')
    return [(os.path.join(out, f'{g}.{a}-{v}.{t}'), scope) for g, a, v, t, scope in deps]


def unpack_jar(data, dest, services):
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for name in z.namelist():
            if name.endswith('/') or name == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', name):
                continue
            if name.startswith('META-INF/services/'):
                services.setdefault(os.path.join(dest, name), []).append(z.read(name))
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(z.read(name))


def unpack_libraries():
    shutil.rmtree(os.path.join(T, 'aar'), ignore_errors=True)
    services, packages = {}, []
    for path, scope in fetch(read_deps()):
        dest = os.path.join(T, 'test-classes' if scope == 'test' else 'classes')
        if path.endswith('.jar'):
            if scope != 'plugin':
                unpack_jar(open(path, 'rb').read(), dest, services)
            continue
        with zipfile.ZipFile(path) as aar:
            name = os.path.basename(path)[:-4]
            for entry in aar.namelist():
                if entry == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', entry):
                    unpack_jar(aar.read(entry), dest, services)
                elif entry.startswith('res/') and not entry.endswith('/') or entry == 'AndroidManifest.xml':
                    aar.extract(entry, os.path.join(T, 'aar', scope, name))
    for path, parts in services.items():
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(b'\n'.join(p.rstrip(b'\n') for p in parts) + b'\n')
    mend_library_resources()


def public_framework_resources():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return {(m.group(1), m.group(2)) for m in re.finditer(r'spec resource 0x\w+ android:(\w+)/(\S+): flags=(0x\w+)', dump)
            if int(m.group(3), 16) & 0x40000000}


def mend_library_resources():
    """Rewrites the libraries' res/ into the form that aapt v1 (API 29) accepts."""
    public = public_framework_resources()
    res_dirs = glob.glob(os.path.join(T, 'aar', '*', '*', 'res'))
    values = [p for d in res_dirs for p in glob.glob(os.path.join(d, 'values*', '*.xml'))]
    trees = {p: ET.parse(p) for p in values}
    macros = {e.get('name'): e.text or '' for t in trees.values() for e in t.getroot() if e.tag == 'macro'}
    styles = {e.get('name') for t in trees.values() for e in t.getroot() if e.tag == 'style'}
    dropped = {}

    def fine(text, kind='attr'):
        """False when text names an android: resource that API 29 doesn't make public."""
        for m in REF.finditer(text or ''):
            if m.group(2) or (m.group(3) or ('attr' if m.group(1) == '?' else kind), m.group(4)) not in public:
                return False
        return True

    def unmacro(text):
        return re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text) if text and '@macro/' in text else text

    for path, tree in trees.items():
        root = tree.getroot()
        for e in list(root):
            e.text = unmacro(e.text)
            for child in e:
                child.text = unmacro(child.text)
            name = e.get('name') or ''
            if e.tag == 'macro':
                root.remove(e)
            elif e.tag == 'id':
                e.tag = 'item'
                e.set('type', 'id')
            elif e.tag == 'dimen' and (e.text or '').strip().endswith('%'):
                e.tag = 'item'
                e.set('type', 'dimen')
                e.set('format', 'fraction')
            elif e.tag == 'declare-styleable':
                for attr in list(e):
                    attr_name = attr.get('name', '')
                    if attr_name.startswith('android:'):
                        attr.attrib.pop('format', None)
                        if ('attr', attr_name[8:]) not in public:
                            e.remove(attr)
                            dropped.setdefault(name, []).append(attr_name[8:])
            elif e.tag == 'style':
                if '.' in name and 'parent' not in e.attrib and name.rsplit('.', 1)[0] not in styles:
                    e.set('parent', '')
                if not fine(e.get('parent'), 'style'):
                    e.set('parent', '')
                for item in list(e):
                    item_name = item.get('name', '')
                    if (item_name.startswith('android:') and ('attr', item_name[8:]) not in public) or not fine(item.text):
                        e.remove(item)
            elif not fine(e.text, e.tag):
                if e.tag in ('color', 'dimen'):
                    e.text = '#ff808080' if e.tag == 'color' else '0dp'
                else:
                    root.remove(e)
        tree.write(path, encoding='utf-8', xml_declaration=True)

    for d in res_dirs:
        for path in glob.glob(os.path.join(d, '*', '*.xml')):
            if os.path.basename(os.path.dirname(path)).startswith('values'):
                continue
            tree = ET.parse(path)
            for e in tree.getroot().iter():
                for key, value in list(e.attrib.items()):
                    value = unmacro(value).replace('@id/', '@+id/')
                    e.set(key, value)
                    if (key.startswith(ANDROID) and ('attr', key[len(ANDROID):]) not in public) or not fine(value):
                        del e.attrib[key]
            tree.write(path, encoding='utf-8', xml_declaration=True)
    with open(os.path.join(T, 'aar', 'dropped-styleable-attrs.txt'), 'w') as f:
        f.writelines(f'{s} {a}\n' for s, attrs in sorted(dropped.items()) for a in attrs)


def restore_styleable_attrs(r_java):
    """Puts back into R the android: attributes that aapt dropped from styleables and the libraries still read."""
    for line in open(os.path.join(T, 'aar', 'dropped-styleable-attrs.txt')):
        styleable, attr = line.split()
        if attr not in LATER_ATTRS:
            continue
        array = re.search(r'public static final int\[\] %s = \{([^}]*)\};' % styleable, r_java)
        ids = [int(x, 16) for x in re.findall(r'0x\w+', array.group(1))]
        index = sorted(ids + [LATER_ATTRS[attr]]).index(LATER_ATTRS[attr])
        ids.insert(index, LATER_ATTRS[attr])
        new_array = 'public static final int[] %s = {%s};' % (styleable, ', '.join('0x%08x' % i for i in ids))
        r_java = re.sub(r'(public static final int %s_\w+ = )(\d+);' % styleable,
                        lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= index)) + ';', r_java)
        r_java = r_java.replace(array.group(0), new_array + '\n        public static final int %s_android_%s=%d;' % (styleable, attr, index))
    return r_java


def compile_resources():
    gen = os.path.join(T, 'generated-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    libraries = sorted(glob.glob(os.path.join(T, 'aar', '*', '*')))
    res = [os.path.join(ROOT, 'src', 'main', 'res')] + [os.path.join(l, 'res') for l in libraries if os.path.isdir(os.path.join(l, 'res'))]
    manifest = merge_test_manifest(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), libraries)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--no-crunch', '-M', manifest,
               '-I', FRAMEWORK, '-F', os.path.join(T, 'resources.apk'), '-J', gen]
    for d in res:
        command += ['-S', d]
    run(*command)
    r_path = os.path.join(gen, *PKG.split('.'), 'R.java')
    r_java = open(r_path).read().replace('public static final class', 'public static class')
    open(r_path, 'w').write(restore_styleable_attrs(r_java))
    nested = re.findall(r'public static class (\w+) \{', r_java)
    for library in libraries:
        package = ET.parse(os.path.join(library, 'AndroidManifest.xml')).getroot().get('package')
        if package == PKG or os.path.exists(os.path.join(gen, *package.split('.'), 'R.java')):
            continue
        os.makedirs(os.path.join(gen, *package.split('.')))
        with open(os.path.join(gen, *package.split('.'), 'R.java'), 'w') as f:
            f.write(f'package {package};\npublic final class R {{\n' + ''.join(
                f'    public static final class {n} extends {PKG}.R.{n} {{}}\n' for n in nested) + '}\n')
    run('javac', '-nowarn', '-d', os.path.join(T, 'classes'), *glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True))


def merge_test_manifest(manifest, libraries):
    """The app's manifest plus the activities that test libraries declare, as Gradle merges them for tests; Robolectric
    reads it from the resources APK."""
    text = open(manifest).read()
    for library in libraries:
        if os.sep + 'test' + os.sep in library:
            application = ET.parse(os.path.join(library, 'AndroidManifest.xml')).getroot().find('application')
            activities = application.findall('activity') if application is not None else []
            text = text.replace('</application>', ''.join(ET.tostring(a, 'unicode') for a in activities) + '</application>')
    merged = os.path.join(T, 'merged', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    open(merged, 'w').write(text)
    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_merged_manifest={merged}\nandroid_resource_apk={T}/resources.apk\nandroid_custom_package={PKG}\n')
    return merged


def make_certificate():
    tls = os.path.join(T, 'tls')
    if os.path.exists(os.path.join(tls, 'truststore.p12')):
        return
    os.makedirs(tls, exist_ok=True)
    run('openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=backend-stand-in',
        '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in HOSTS),
        '-keyout', os.path.join(tls, 'key.pem'), '-out', os.path.join(tls, 'cert.pem'), quiet=True)
    run('keytool', '-importcert', '-noprompt', '-alias', 'backend-stand-in', '-file', os.path.join(tls, 'cert.pem'),
        '-keystore', os.path.join(tls, 'truststore.p12'), '-storetype', 'PKCS12', '-storepass', 'changeit', quiet=True)


if __name__ == '__main__':
    os.makedirs(T, exist_ok=True)
    script = os.path.abspath(__file__)
    stamped('libraries', [script, os.path.join(ROOT, 'tools', 'android-deps.txt')], unpack_libraries)
    app = [p for p in glob.glob(os.path.join(ROOT, 'src', 'main', 'res', '**'), recursive=True) if os.path.isfile(p)]
    stamped('resources', app + [script, os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
                                os.path.join(T, 'libraries.stamp')], compile_resources)
    make_certificate()
