#!/usr/bin/env bash
# Starts Debian's docker-registry on 127.0.0.1:5000, installing it when missing: no auth, storage in a scratch folder.
set -euo pipefail
command -v docker-registry >/dev/null ||
  { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q docker-registry; } >/dev/null
curl -fs http://127.0.0.1:5000/v2/ >/dev/null && exit 0
dir=$(mktemp -d)
cat >"$dir/config.yml" <<CONFIG
version: 0.1
storage:
  filesystem:
    rootdirectory: $dir/storage
http:
  addr: 127.0.0.1:5000
CONFIG
nohup docker-registry serve "$dir/config.yml" >"$dir/registry.log" 2>&1 &
for _ in $(seq 50); do curl -fs http://127.0.0.1:5000/v2/ >/dev/null && exit 0; sleep 0.2; done
cat "$dir/registry.log" >&2
exit 1
