#!/usr/bin/env bash
# Starts the applet in the host stand-in (stubs/Host.java), with the web server stand-in
# (stubs/WebServer.java) on localhost and a virtual serial pair for the terminal.
# Usage: ./start.sh name=value ... (the applet's parameters; url is set here)
set -eu
cd "$(dirname "$0")"
export TEMP=${TEMP:-$PWD/target/temp}
port=${PORT:-8089}
mkdir -p "$TEMP"
mvn -B -q package -DskipTests
trap 'kill $(jobs -p) 2>/dev/null' EXIT
socat pty,raw,echo=0,link="$TEMP/ttyV0" pty,raw,echo=0,link="$TEMP/ttyV1" &
java stubs/WebServer.java "$port" stubs/webserver.properties "$TEMP/uploads" &
sleep 2
echo "Terminal: socat - $TEMP/ttyV1"
java -Dgnu.io.rxtx.SerialPorts="$TEMP/ttyV0" -cp "target/classes:target/lib/*" stubs/Host.java url="http://localhost:$port/" "$@"
