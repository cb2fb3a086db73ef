#!/usr/bin/env bash
# Starts what a run and the tests need, on loopback:
#   PostgreSQL from Debian's package (installed when absent) on port 54329, with a fresh
#   database "garlemex" holding the schema, the seed data and the Oracle Text stand-in;
#   with the argument "mail", also the GreenMail standalone SMTP server on port 3025 (IMAP
#   on 3143, its web API on 8025), where web.xml's mailhost points. The tests start their own
#   GreenMail instead.
# Usage: bin/services.sh [mail]     Stop: bin/services.sh stop
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=54329
DB=garlemex
DIR=/tmp/garlemex-pg
AS=""
[ "$(id -u)" = 0 ] && AS="runuser -u postgres --"

if [ "${1:-}" = stop ]; then
    [ -f /tmp/garlemex-mail.pid ] && kill "$(cat /tmp/garlemex-mail.pid)" 2>/dev/null || true
    PGBIN=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)
    $AS "$PGBIN/pg_ctl" -D "$DIR/data" stop || true
    exit 0
fi

if ! ls -d /usr/lib/postgresql/*/bin >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)

mkdir -p "$DIR"
[ -n "$AS" ] && chown postgres:postgres "$DIR"
if [ ! -f "$DIR/data/PG_VERSION" ]; then
    $AS "$PGBIN/initdb" -D "$DIR/data" -U postgres --auth=trust -E UTF8 --locale=C >/dev/null
fi
if ! $AS "$PGBIN/pg_ctl" -D "$DIR/data" status >/dev/null 2>&1; then
    $AS "$PGBIN/pg_ctl" -D "$DIR/data" -l "$DIR/server.log" -w start \
        -o "-p $PORT -c listen_addresses=127.0.0.1 -k $DIR"
fi

PSQL="psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p $PORT -U postgres"
$PSQL -d postgres -c "DROP DATABASE IF EXISTS $DB WITH (FORCE)" -c "CREATE DATABASE $DB"
for f in src/main/sql/schema.sql src/main/sql/seed.sql stubs/sql/oracle_text.sql; do
    $PSQL -d $DB -f "$f"
done
echo "PostgreSQL ready on 127.0.0.1:$PORT, database $DB"

if [ "${1:-}" = mail ]; then
    JAR=~/.m2/repository/com/icegreen/greenmail-standalone/1.6.15/greenmail-standalone-1.6.15.jar
    [ -f "$JAR" ] || mvn -q -B dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15
    nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
        -Dgreenmail.auth.disabled -Dgreenmail.api.port=8025 -jar "$JAR" > /tmp/garlemex-mail.log 2>&1 &
    echo $! > /tmp/garlemex-mail.pid
    echo "GreenMail SMTP on 127.0.0.1:3025, IMAP on 3143, web API on 8025 (log: /tmp/garlemex-mail.log)"
fi
