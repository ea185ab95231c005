#!/bin/bash
# Builds everything and runs all tests. Tests that touch LAN send UDP broadcasts, so the tests run inside a network
# namespace made by netns.sh (no traffic leaves the machine): a veth pair with 10.9.0.1/24, loopback up.
# Maven runs offline there, after a first pass outside has fetched every dependency and plugin.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=NoTestHere -Dsurefire.failIfNoSpecifiedTests=false "$@"
exec bash netns.sh mvn -o -B test "$@"
