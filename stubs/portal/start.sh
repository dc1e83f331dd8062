#!/usr/bin/env bash
# Starts the portal server stand-in (stands in for the portal server named by "portalserver" in
# properties/wfe.properties) on localhost, accepting the given user name and password:
#   stubs/portal/start.sh <user> <password>
# Its billing answer is always "unpaid" (HTTP 402); only a test's own Java call switches it to paid.
set -euo pipefail
repo="$(cd "$(dirname "$0")/../.." && pwd)"
cd "$repo"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" de.cynomex.wfe.portal.standin.PortalStandIn "$@"
