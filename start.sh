#!/usr/bin/env bash
# Starts the program in the current directory (its working directory, which holds properties/,
# DatenbankUpdates/ and hilfe/), with the data root (ALLUSERSPROFILE) in ./run unless it is set,
# and the stand-ins of stubs/bin and target/bin (the device helper's link) on PATH.
set -euo pipefail
repo="$(cd "$(dirname "$0")" && pwd)"
export ALLUSERSPROFILE="${ALLUSERSPROFILE:-$PWD/run}"
mkdir -p "$ALLUSERSPROFILE"
mkdir -p "$repo/target/bin" && ln -sf "$repo/stubs/gossen/WFEGossenClient.sh" "$repo/target/bin/"'C:\Program Files\E-Protokolle\WFEGossenClient.exe'
export PATH="$repo/target/bin:$repo/stubs/bin:$PATH"
mvn -B -q -f "$repo/pom.xml" -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dfile.encoding=UTF-8 -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" de.cynomex.wfe.desktop.Bootstrap "$@"
