#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator (a MIDP phone on the desktop), at the 640x360
# size the code sets for its platform 10. Without a display it runs under xvfb-run.
# Extra arguments go to the JVM, e.g. -Dnox.server=127.0.0.1:5001 to point the client at this machine.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
emu=${MAVEN_REPO:-$HOME/.m2/repository}/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
x=()
[ -n "${DISPLAY:-}" ] || x=(xvfb-run -a)
exec "${x[@]}" java "$@" -cp "$emu:target/classes" org.microemu.app.Main \
  --usesystemclassloader --resizableDevice 640 360 --quit nox.midlet.JuiceMIDlet
