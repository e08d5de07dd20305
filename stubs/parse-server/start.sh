#!/usr/bin/env bash
# Starts CamFinger's stand-in backend on this machine: a local PostgreSQL (installed where
# missing) and the Parse Server in index.js on http://127.0.0.1:1337/parse. A second run while the
# server answers does nothing.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
health=http://127.0.0.1:1337/parse/health
if curl -sf "$health" >/dev/null 2>&1; then
  exit 0
fi

pgbin=/usr/lib/postgresql/15/bin
if [ ! -x "$pgbin/initdb" ]; then
  apt-get update -q && apt-get install -y -q postgresql
fi
data=/var/lib/postgresql/camfinger
port=5433
pg() { (cd / && runuser -u postgres -- "$@"); }
mkdir -p "$data" && chown postgres:postgres "$data"
if [ ! -f "$data/PG_VERSION" ]; then
  pg "$pgbin/initdb" -D "$data" -U postgres --auth-local=peer --auth-host=scram-sha-256 >/dev/null
fi
if ! pg "$pgbin/pg_ctl" -D "$data" status >/dev/null 2>&1; then
  pg "$pgbin/pg_ctl" -D "$data" -l "$data/server.log" -w \
    -o "-c listen_addresses=127.0.0.1 -c port=$port -c unix_socket_directories=$data" start
fi
psql() { pg psql -h "$data" -p "$port" -U postgres -d postgres -tAc "$1"; }
[ "$(psql "SELECT 1 FROM pg_roles WHERE rolname = 'camfinger'")" = 1 ] ||
  psql "CREATE ROLE camfinger LOGIN PASSWORD 'camfinger'"
[ "$(psql "SELECT 1 FROM pg_database WHERE datname = 'camfinger'")" = 1 ] ||
  psql "CREATE DATABASE camfinger OWNER camfinger"

cd "$here"
npm ci --no-audit --no-fund --loglevel=error
nohup node index.js >"$here/server.log" 2>&1 &
for _ in $(seq 60); do
  if curl -sf "$health" >/dev/null 2>&1; then
    exit 0
  fi
  sleep 1
done
echo "The Parse server did not answer on $health; see $here/server.log" >&2
exit 1
