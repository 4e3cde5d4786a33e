#!/usr/bin/env bash
# Builds, starts the local services, runs all tests and stops the services again.
set -e
cd "$(dirname "$0")/.."
trap 'bash scripts/services.sh stop' EXIT
bash scripts/services.sh start
mvn -B test
