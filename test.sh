#!/bin/bash
# Builds everything and runs all tests. Tests that touch LAN send UDP broadcasts, so the tests run inside a network
# namespace that this script makes (no traffic leaves the machine): a veth pair with 10.9.0.1/24, loopback up.
# Maven runs offline there, after a first pass outside has fetched every dependency and plugin.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=NoTestHere -Dsurefire.failIfNoSpecifiedTests=false "$@"
exec unshare -n bash -ec '
    ip link set lo up
    ip link add v0 type veth peer name v1
    ip addr add 10.9.0.1/24 dev v0
    ip link set v0 up
    ip link set v1 up
    mvn -o -B test "$@"' netns "$@"
