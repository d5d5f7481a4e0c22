#!/usr/bin/env bash
# ./run.sh test: installs and starts PostgreSQL and RabbitMQ, applies the schema to a new database
#                jobs_test, then runs the tests.
# ./run.sh start: the same services and schema (database jobs), then the user-service stand-in and
#                 the service.
set -euo pipefail
cd "$(dirname "$0")"

services() {
  if ! command -v rabbitmq-server >/dev/null || ! command -v pg_ctlcluster >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql rabbitmq-server
  fi
  if ! pg_isready -q -h localhost; then
    rm -f /var/run/postgresql/.s.PGSQL.5432.lock # left by a server that did not stop
    pg_ctlcluster "$(ls /etc/postgresql | sort -V | tail -1)" main start
  fi
  wait_for pg_isready -q -h localhost
  rabbitmq-plugins -q enable --offline rabbitmq_management >/dev/null
  rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
  wait_for rabbitmqctl -q await_startup
}

# runs "$@" until it succeeds, two minutes at most
wait_for() {
  for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return; sleep 2; done
  echo "gave up waiting for: $*" >&2; return 1
}

export PGOPTIONS='-c client_min_messages=warning'
as_postgres() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }

# $1: the database; "fresh" as $2 drops it first
database() {
  as_postgres -tc "select 1 from pg_roles where rolname = 'jobs'" | grep -q 1 ||
    as_postgres -c "create role jobs login password 'jobs'"
  if [ "${2:-}" = fresh ]; then as_postgres -c "drop database if exists $1"; fi
  as_postgres -tc "select 1 from pg_database where datname = '$1'" | grep -q 1 ||
    as_postgres -c "create database $1 owner jobs"
  PGPASSWORD=jobs psql -q -h localhost -U jobs -d "$1" -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
}

case "${1:-}" in
  test)
    services
    database jobs_test fresh
    DATABASE_URL=jdbc:postgresql://localhost:5432/jobs_test mvn -B test
    ;;
  start)
    services
    database jobs
    export UPLOAD_DIRECTORY="${UPLOAD_DIRECTORY:-$PWD/upload}" RABBITMQ_USERNAME="${RABBITMQ_USERNAME:-guest}" \
      RABBITMQ_PASSWORD="${RABBITMQ_PASSWORD:-guest}"
    mkdir -p "$UPLOAD_DIRECTORY"/{DATA,_DATA,EXPORT}
    mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    classpath="target/classes:$(cat target/classpath.txt)"
    KNOWN_USERS="${KNOWN_USERS:-admin}" java -cp "$classpath" userservice.UserService &
    exec java --add-opens java.base/java.lang=ALL-UNNAMED -Dpidfile.path=/dev/null -cp "$classpath" play.core.server.ProdServerStart
    ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
