#!/usr/bin/env bash
# Stops what start.sh started here: the parse-server process (by its pid file) and the PostgreSQL
# cluster, when start.sh was the one that started it.
cd "$(dirname "$0")"
if [ -f data/server.pid ]; then
  kill "$(cat data/server.pid)" 2>/dev/null
  rm -f data/server.pid
fi
if [ -f data/pg.started ]; then
  pg_ctlcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main stop 2>/dev/null
  rm -f data/pg.started
fi
true
