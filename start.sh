#!/usr/bin/env bash
# Starts the export service on this machine: PostgreSQL, RabbitMQ and the schema first, then the Play application.
set -eu
cd "$(dirname "$0")"
bash .ci/services
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if [ "${1:-}" = client ]; then shift; exec java -Dlogback.configurationFile=logback-play-default.xml -cp "$CP" example.ExampleClient "$@"; fi
# Stand-ins of the maker's other services, reached over RabbitMQ (stubs/): they stop with this script.
java -Dlogback.configurationFile=logback-play-default.xml -cp "$CP" fr.aquasys.rpc.file.FileService &
java -Dlogback.configurationFile=logback-play-default.xml -cp "$CP" fr.aquasys.rpc.iaeau.IAEauService &
trap 'kill $(jobs -p) 2>/dev/null' EXIT INT TERM
java -Dpidfile.path=/dev/null -cp "$CP" play.core.server.ProdServerStart &
wait $!
