#!/usr/bin/env bash
# Starts / stops the test XMPP server (Debian's prosody) with .ci/prosody.cfg.lua and registers
# the test accounts (alice/alicepw, bob, carol, dave likewise, and the trial account
# xxxyyyyzzzzuuuu/trialpw) on chat.tvservice.example. Usage: prosody.sh start|stop
set -u
cd "$(dirname "$0")/.."
export PROSODY_DIR="${PROSODY_DIR:-$PWD/target/prosody}"
CFG=$PWD/.ci/prosody.cfg.lua
case "${1:-}" in
start)
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "port 5222 is in use" >&2; exit 1; fi
  mkdir -p "$PROSODY_DIR/data"
  prosody --config "$CFG" -F >"$PROSODY_DIR/console.log" 2>&1 &
  echo $! >"$PROSODY_DIR/run.pid"
  for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.1; done
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null || { echo "prosody did not start" >&2; cat "$PROSODY_DIR/console.log" >&2; exit 1; }
  for a in alice:alicepw bob:bobpw carol:carolpw dave:davepw xxxyyyyzzzzuuuu:trialpw; do
    prosodyctl --config "$CFG" register "${a%%:*}" chat.tvservice.example "${a#*:}" || exit 1
  done ;;
stop)
  [ -f "$PROSODY_DIR/run.pid" ] && kill "$(cat "$PROSODY_DIR/run.pid")" && rm -f "$PROSODY_DIR/run.pid" ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
