#!/usr/bin/env bash
# The start: runs the stub server, then InitActivity in Robolectric, printing what the screen shows.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
node stubs/server/server.js & server=$!
trap 'kill $server' EXIT
mvn -B -q exec:exec -Dexec.classpathScope=test -Dexec.executable=java \
  -Dexec.args="-cp %classpath -Drobolectric.usePreinstrumentedJars=false org.junit.runner.JUnitCore eu.brabetec.destinytools.Start"
