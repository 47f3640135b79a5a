#!/usr/bin/env bash
# Start command for the relay stand-in (stubs/relay/RelayServer.kt): a stand-in for the app's relay
# server for tests and manual runs, not the real server. Builds the test classes offline, then runs
# the stand-in on 127.0.0.1 until killed and prints its base URL.
# Usage: stubs/relay/start.sh [port]     (no port: a free one)
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -o -q test-compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
  -Dmdep.outputFile=target/relay-classpath.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/relay-classpath.txt)" \
  com.evlarix.stubs.relay.RelayServerKt "$@"
