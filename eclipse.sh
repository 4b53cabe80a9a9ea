#!/usr/bin/env bash
# eclipse.sh WORKSPACE: starts the Eclipse IDE with the ValraRia plug-in on $DISPLAY, after the build (see README.md).
# The first start lays out the IDE from Maven Central into ide/target/eclipse.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ws=${1:?usage: ./eclipse.sh WORKSPACE}
plugin=$(ls "$here"/target/valraria-*.jar 2>/dev/null | grep -v -- -test- | head -1) || true
[ -n "$plugin" ] || { echo "Build the plug-in first (README.md)." >&2; exit 1; }
ide=$here/ide/target
if [ ! -f "$ide/eclipse/configuration/config.ini" ]; then
  mvn=$here/ide/target/maven/apache-maven-3.9.11/bin/mvn
  [ -x "$mvn" ] || mvn=mvn
  "$mvn" -B -q -f "$here/ide/pom.xml" -Phelp package
  python3 "$here/ide/mkeclipse.py" "$ide/eclipse" "$ide/jars" "$ide/tools/biz.aQute.bnd.jar" "$plugin"
fi
# The ValraRia install the plug-in reads at start: help/ and Mina/ as the build laid them out.
printf '[Install]\ndir=%s\n' "$here/target/install" > "$HOME/pteinstall.dat"
# JDT UI (New Java Project) needs Java 21 or later: Temurin 25 where the machine has it, else the default Java.
java=$(ls -d /usr/lib/jvm/temurin-25-jdk-*/bin/java 2>/dev/null | head -1) || true
exec "${java:-java}" -Xmx1g -jar "$ide"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
  -configuration "$ide/eclipse/configuration" -data "$ws" -nosplash -consoleLog -clean \
  -application org.eclipse.ui.ide.workbench
