#!/bin/bash
# Starts the local stand-ins the app talks to, in the background, and returns once they answer:
#   PostgreSQL on 127.0.0.1:$PG_PORT, parse-server on 127.0.0.1:1337/parse (files on disk),
#   the technician sign-in stand-in (stubs/signin) on 127.0.0.1:8088.
# Then loads the rows of data.json through the REST API (again on each run, without duplicates).
# Installs what is missing first (Debian's postgresql, the npm packages of package.json).
# Usage: stubs/backend/start.sh [stop]      Pids, logs, database and files: under $RUN.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"; ROOT="$(cd "$DIR/../.." && pwd)"
RUN="${CALNELIX_RUN:-/tmp/calnelix-backend}"; PG_PORT="${PG_PORT:-5433}"
MASTER_KEY="calnelix-stub-master"; DB_PASSWORD="calnelix-stub-db"
APP_ID="$(sed -n 's:.*name="parse_application_id"[^>]*>\([^<]*\)<.*:\1:p' "$ROOT/src/main/res/values/settings.xml")"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
alive() { [ -f "$RUN/$1.pid" ] && grep -qs "$1" "/proc/$(cat "$RUN/$1.pid")/cmdline"; }

if [ "$1" = stop ]; then
  for name in parse signin; do
    if alive "$name"; then kill "$(cat "$RUN/$name.pid")"; while alive "$name"; do sleep 0.2; done; fi
    rm -f "$RUN/$name.pid"
  done
  PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)"
  [ -f "$RUN/pg/postmaster.pid" ] && as_pg "$PGBIN/pg_ctl" -D "$RUN/pg" -m fast -w stop
  exit 0
fi

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql </dev/null
fi
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
[ -d "$DIR/node_modules/parse-server" ] || (cd "$DIR" && npm ci --no-audit --no-fund </dev/null)

mkdir -p "$RUN/pg" "$RUN/files"
[ "$(id -u)" = 0 ] && chown postgres "$RUN/pg" && chmod 700 "$RUN/pg"
if [ ! -f "$RUN/pg/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$RUN/pg" -U postgres --auth-local=trust --auth-host=scram-sha-256 >"$RUN/initdb.log"
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$RUN/pg" status >/dev/null; then
  as_pg "$PGBIN/pg_ctl" -D "$RUN/pg" -l "$RUN/pg/postgres.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $RUN/pg" start >/dev/null
fi
psql_pg() { as_pg "$PGBIN/psql" -h "$RUN/pg" -p "$PG_PORT" -U postgres -qtAX -v ON_ERROR_STOP=1 "$@"; }
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" ]; then
  psql_pg -v pw="$DB_PASSWORD" <<'SQL'
CREATE ROLE parse LOGIN PASSWORD :'pw';
CREATE DATABASE parse OWNER parse;
SQL
fi

# parse-server stores files under ./files of its working directory (@parse/fs-files-adapter).
cat >"$RUN/parse-config.json" <<JSON
{
  "appId": "$APP_ID",
  "masterKey": "$MASTER_KEY",
  "databaseURI": "postgres://parse:$DB_PASSWORD@127.0.0.1:$PG_PORT/parse",
  "serverURL": "http://127.0.0.1:1337/parse",
  "mountPath": "/parse",
  "host": "127.0.0.1",
  "port": 1337,
  "allowCustomObjectId": true,
  "filesAdapter": { "module": "@parse/fs-files-adapter" }
}
JSON
if ! alive parse; then
  (cd "$RUN"; setsid nohup node "$DIR/node_modules/parse-server/bin/parse-server" "$RUN/parse-config.json" \
    >"$RUN/parse.log" 2>&1 </dev/null & echo $! >"$RUN/parse.pid")
fi
if ! alive signin; then
  setsid nohup node "$ROOT/stubs/signin/server.js" >"$RUN/signin.log" 2>&1 </dev/null & echo $! >"$RUN/signin.pid"
fi
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8088) 2>/dev/null && break; sleep 0.2; done

PARSE_APP_ID="$APP_ID" PARSE_MASTER_KEY="$MASTER_KEY" node "$DIR/load.js" "$DIR/data.json" "$ROOT"
