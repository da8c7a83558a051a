#!/bin/sh
# Runs the stand-in for the trading servers (com.mitetia.stubs.server.T4ReplacementServer) as its own
# process: HTTP on localhost:18080, TLS on t4test.localhost:18443/18444. It prints the client JVM flags.
# JAVA_OPTS may set -Dt4sim.http.port / t4sim.eq.port / t4sim.chart.port / t4sim.dir / t4sim.data.
cd "$(dirname "$0")/../.." || exit 1
mvn -q -B test-compile || exit 1
[ -f target/t4sim.cp ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/t4sim.cp || exit 1
exec java $JAVA_OPTS -cp "target/test-classes:target/classes:$(cat target/t4sim.cp)" com.mitetia.stubs.server.T4ReplacementServer "$@"
