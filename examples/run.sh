#!/usr/bin/env bash
# Builds the examples and runs them against the stand-ins in stubs/ (see README.md, section Examples).
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
TARGET="$ROOT/examples/target"
cd "$ROOT"

# One reactor build, so the sibling modules resolve without being installed; each module writes
# its runtime classpath to its own target/classpath.txt.
mvn -B -q -pl examples -am package dependency:build-classpath -DskipTests \
    -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="$TARGET/classes:$(cat "$TARGET/classpath.txt")"

JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
JAVA="$JAVA_HOME/bin/java"
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$TARGET/libadahost.so" stubs/adahost/adahost.c

PORT="${LOG_SERVER_PORT:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}"
"$JAVA" stubs/logserver/LogServer.java "$PORT" &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null || true; wait "$SERVER_PID" 2>/dev/null || true' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do
    kill -0 "$SERVER_PID" 2>/dev/null || { echo "log server did not start" >&2; exit 1; }
    sleep 0.2
done

export STR_HTTP_APPENDER_SERVER_URL="http://127.0.0.1:$PORT/"
echo "=== LoggerExample"
"$JAVA" -cp "$CP" com.solsadex.examples.LoggerExample "$TARGET/libadahost.so"
echo "=== BasicExample"
"$JAVA" -cp "$CP" com.solsadex.examples.BasicExample
echo "=== BasiceeExample"
"$JAVA" -cp "$CP" com.solsadex.examples.BasiceeExample
