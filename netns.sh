#!/bin/bash
# Runs its arguments inside a network namespace made here (needs root), so that LAN traffic (UDP discovery broadcasts)
# never leaves the machine: loopback up, and a veth pair v0/v1 with 10.9.0.1/24 on v0, where LAN stand-ins listen.
set -euo pipefail
exec unshare -n bash -ec '
    ip link set lo up
    ip link add v0 type veth peer name v1
    ip addr add 10.9.0.1/24 dev v0
    ip link set v0 up
    ip link set v1 up
    exec "$@"' netns "$@"
