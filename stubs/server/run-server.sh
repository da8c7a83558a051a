#!/bin/sh
# Runs the stand-in for the trading servers (com.mitetia.stubs.server.T4ReplacementServer) as its own
# process: HTTP on localhost:18080, TLS on t4test.localhost:18443/18444. It prints the client JVM flags.
cd "$(dirname "$0")/../.." || exit 1
[ -f target/t4sim.cp ] && [ -d target/test-classes/com/mitetia/stubs/server ] || \
  mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/t4sim.cp || exit 1
exec java -cp "target/test-classes:target/classes:$(cat target/t4sim.cp)" com.mitetia.stubs.server.T4ReplacementServer "$@"
