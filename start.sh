#!/usr/bin/env bash
# Starts the program in the current directory (its working directory, which holds properties/,
# DatenbankUpdates/ and hilfe/), with the data root (ALLUSERSPROFILE) in ./run unless it is set,
# and the stand-ins of stubs/bin on PATH.
set -euo pipefail
repo="$(cd "$(dirname "$0")" && pwd)"
export ALLUSERSPROFILE="${ALLUSERSPROFILE:-$PWD/run}"
mkdir -p "$ALLUSERSPROFILE"
export PATH="$repo/stubs/bin:$PATH"
mvn -B -q -f "$repo/pom.xml" -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dfile.encoding=UTF-8 -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" de.cynomex.wfe.desktop.Bootstrap "$@"
