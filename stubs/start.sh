#!/usr/bin/env bash
# Starts the stand-ins the tests and the app's start need: the owner's server (sshd) and the
# app's service. Both are idempotent and return once listening.
set -euo pipefail
cd "$(dirname "$0")"
bash owner-host/start.sh
bash service/start.sh
