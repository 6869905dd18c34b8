#!/usr/bin/env bash
# Starts the stand-in for the app's Parse back end and push server: PostgreSQL (Debian's package,
# cluster "main" on 127.0.0.1:5432), parse-server on http://127.0.0.1:1337/parse and
# https://127.0.0.1:1338/parse in the background, seeded, and a JVM trust store for its certificate
# (data/truststore.p12, password changeit). Runs as root, without systemd. Idempotent. Stop with stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p data

if ! command -v pg_ctlcluster >/dev/null || [ ! -d /usr/lib/postgresql ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
PGVER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$PGVER \+main " || pg_createcluster "$PGVER" main
if ! pg_ctlcluster "$PGVER" main status >/dev/null 2>&1; then
  pg_ctlcluster "$PGVER" main start
  touch data/pg.started   # stop.sh stops only a cluster started here
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE parse LOGIN PASSWORD ''parse''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'parse')\gexec
SELECT 'CREATE DATABASE parse OWNER parse' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'parse')\gexec
SQL

[ -d node_modules ] || npm ci --no-audit --no-fund
healthy() { # $1 = seconds to wait
  node -e '
    const end = Date.now() + 1000 * Number(process.argv[1]);
    (async function poll() {
      try { const r = await fetch("http://127.0.0.1:1337/parse/health"); if (r.ok) return; } catch (e) {}
      if (Date.now() > end) process.exit(1);
      setTimeout(poll, 200);
    })();' "$1"
}
if ! healthy 0; then
  nohup node server.js > data/server.log 2>&1 &
  echo $! > data/server.pid
  healthy 60 || { echo "parse-server did not answer:"; cat data/server.log; exit 1; }
fi
node seed.js

# Trust store for the JVM, from the certificate the HTTPS port serves (also when another checkout started it)
openssl s_client -connect 127.0.0.1:1338 </dev/null 2>/dev/null | openssl x509 > data/served.pem
if ! cmp -s data/served.pem data/truststore.pem || [ ! -f data/truststore.p12 ]; then
  rm -f data/truststore.p12
  keytool -importcert -noprompt -alias parse-server -file data/served.pem \
    -keystore data/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
mv -f data/served.pem data/truststore.pem
echo "parse-server up: http://127.0.0.1:1337/parse https://127.0.0.1:1338/parse trust store $PWD/data/truststore.p12"
