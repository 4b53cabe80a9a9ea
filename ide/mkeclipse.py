#!/usr/bin/env python3
"""mkeclipse.py OUT JAR_DIR BND_JAR PLUGIN_JAR
Lays out an Eclipse IDE from the plain Maven jars in JAR_DIR: OUT/plugins/<bsn>_<version>.jar (the jars that
Eclipse needs as bundles but Maven Central serves without a manifest are wrapped with bnd) and
OUT/configuration/config.ini, which starts the IDE workbench with the plug-in jar referenced where it is built."""
import os, re, shutil, subprocess, sys, zipfile

out, jardir, bnd, plugin = sys.argv[1:5]
WRAP = {'batik-css': 'org.apache.batik.css', 'batik-util': 'org.apache.batik.util', 'batik-constants': 'org.apache.batik.constants',
        'batik-i18n': 'org.apache.batik.i18n', 'batik-shared-resources': 'org.apache.batik.shared.resources',
        'xmlgraphics-commons': 'org.apache.xmlgraphics', 'xml-apis-ext': 'org.w3c.css.sac',
        'lucene-core': 'org.apache.lucene.core', 'lucene-analysis-common': 'org.apache.lucene.analysis-common',
        'lucene-analysis-smartcn': 'org.apache.lucene.analysis-smartcn'}
START = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}
OTHER_OS = re.compile(r'\.(macosx|cocoa|win32)(\.|$)')


def header(jar, name):
    with zipfile.ZipFile(jar) as z:
        mf = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace') if 'META-INF/MANIFEST.MF' in z.namelist() else ''
    m = re.search(r'^' + name + r':\s*([^;\r\n]*)', re.sub(r'\r?\n ', '', mf), re.M)
    return m.group(1).strip() if m else None


plugins, conf = os.path.join(out, 'plugins'), os.path.join(out, 'configuration')
shutil.rmtree(out, ignore_errors=True)
os.makedirs(plugins)
os.makedirs(conf)
bundles, framework = [], None
for jar in sorted(os.path.join(jardir, f) for f in os.listdir(jardir) if f.endswith('.jar')):
    bsn, version = header(jar, 'Bundle-SymbolicName'), header(jar, 'Bundle-Version') or '0.0.0'
    if not bsn:
        artifact, v = re.match(r'(.*?)-(\d[\w.]*)\.jar$', os.path.basename(jar)).groups()
        bsn = WRAP.get(artifact)
        if not bsn:
            continue
        version = '.'.join((re.findall(r'\d+', v) + ['0', '0'])[:3])
        dest = os.path.join(plugins, f'{bsn}_{version}.jar')
        props = os.path.join(out, 'wrap.bnd')
        with open(props, 'w') as f:
            f.write('Import-Package: *;resolution:=optional\nExport-Package: *;version=' + version + '\n')
        subprocess.run(['java', '-jar', bnd, 'wrap', '-b', bsn, '-v', version, '-p', props, '-o', dest, jar], check=True)
        os.remove(props)
    elif OTHER_OS.search(bsn):
        continue
    else:
        dest = os.path.join(plugins, f'{bsn}_{version}.jar')
        shutil.copy(jar, dest)
    if bsn == 'org.eclipse.osgi':
        framework = dest
    elif bsn != 'org.eclipse.equinox.launcher':
        fragment = header(dest, 'Fragment-Host') is not None
        bundles.append('reference\\:file\\:' + os.path.abspath(dest) + ('' if fragment else START.get(bsn, '')))
bundles.append('reference\\:file\\:' + os.path.abspath(plugin) + '@start')
with open(os.path.join(conf, 'config.ini'), 'w') as f:
    f.write('osgi.framework=file\\:' + os.path.abspath(framework) + '\n')
    f.write('osgi.bundles.defaultStartLevel=4\n')
    f.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
    f.write('osgi.bundles=' + ',\\\n  '.join(bundles) + '\n')
