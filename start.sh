#!/bin/bash
# Starts the app: MainActivity under Robolectric (Android's host here), with the stand-in printers (an mPOP paired over
# Bluetooth, a printer advertising over Bluetooth LE, a LAN printer) and a short example that does the EPOS page's part:
# it hands the page's messages to the bridge, acts where a person would and prints every answer (README, "Start").
#   bash start.sh [--no-printers] [FILE]      page lines from FILE, else from standard input
# Builds first if any source is newer than the last build (BUILD_DIR, default target/). LAN discovery sends UDP
# broadcasts, so the app runs inside a network namespace made by netns.sh (needs root): a veth pair with 10.9.0.1/24,
# where the LAN stand-in listens. No traffic leaves the machine.
set -euo pipefail
cd "$(dirname "$0")"
B=${BUILD_DIR:-$PWD/target}
printers=all
if [ "${1:-}" = "--no-printers" ]; then printers=none; shift; fi
input=${1:+$(realpath "$1")}

stamp=$B/start.stamp
if [ ! -f "$stamp" ] || [ -n "$(find pom.xml src stubs examples -newer "$stamp" -print -quit)" ]; then
    mkdir -p "$B" && touch "$B/start.stamp.new"
    build=(-B -q -DbuildDir="$B" process-test-classes dependency:build-classpath -Dmdep.includeScope=test
           -Dmdep.outputFile="$B/classpath.txt")
    # Offline first; online only when Maven lacks something (a first run on a fresh machine).
    if ! mvn -o "${build[@]}" < /dev/null > "$B/start-build.log" 2>&1; then
        cat "$B/start-build.log" >&2
        grep -q "offline mode" "$B/start-build.log" && mvn "${build[@]}" < /dev/null >&2 || exit 1
    fi
    mv "$B/start.stamp.new" "$stamp"
fi

exec bash netns.sh java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$B/native" \
    -Dpage.lan=10.9.0.1 -Dpage.printers="$printers" -Dpage.input="$input" \
    -cp "$B/test-classes:$B/classes:$B/aar/monitor/classes.jar:$(cat "$B/classpath.txt")" \
    online.melvenix.nativeepos.example.PageExample
