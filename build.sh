#!/usr/bin/env bash
# build.sh: builds the ValraRia plug-in and runs its tests inside an Eclipse workbench (Tycho 4, which needs
# Maven 3.9: the machine's Maven fetches it from Maven Central once). Without a DISPLAY the tests run under Xvfb.
set -euo pipefail
cd "$(dirname "$0")"
mvn=ide/target/maven/apache-maven-3.9.11/bin/mvn
# (run from ide/, whose pom loads no Tycho extension, which Maven 3.8 could not load)
[ -x "$mvn" ] || (cd ide && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
  -Dartifact=org.apache.maven:apache-maven:3.9.11:tar.gz:bin -DoutputDirectory=target/maven)
if [ -n "${DISPLAY:-}" ]; then
  exec "$mvn" -B clean verify "$@"
fi
exec xvfb-run -a -s '-screen 0 1280x1024x24' "$mvn" -B clean verify "$@"
