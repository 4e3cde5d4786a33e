#!/usr/bin/env bash
# Builds, starts the local services, runs all tests and stops the services again.
set -e
cd "$(dirname "$0")/.."
bash scripts/services.sh start
trap 'bash scripts/services.sh stop' EXIT
mvn -B test
