#!/usr/bin/env bash
# Starts/stops the local services that runs and tests need.  Usage: scripts/services.sh start|stop
# Everything generated goes under .services/ (git-ignored).  `start` always begins from empty data.
set -e
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
SVC="$ROOT/.services"
BROKER="$SVC/broker"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
LOG4J="-Dlog4j.configuration=file:$ROOT/scripts/broker/log4j.properties"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# wait_port NAME PIDFILE PORT SECONDS LOG: until PORT accepts connections; fail if the process dies or time runs out
wait_port() {
  local i
  for ((i = 0; i < $4 * 2; i++)); do
    port_open "$3" && return 0
    kill -0 "$(cat "$2")" 2>/dev/null || { echo "$1 exited during start; see $5" >&2; tail -n 30 "$5" >&2; exit 1; }
    sleep 0.5
  done
  echo "$1 did not open port $3 within $4 s; see $5" >&2; tail -n 30 "$5" >&2; exit 1
}

# stop_pid NAME PIDFILE: TERM the process, wait up to 30 s, then KILL
stop_pid() {
  [ -f "$2" ] || return 0
  local pid i; pid="$(cat "$2")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for ((i = 0; i < 60; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && { echo "$1 did not stop in 30 s; killing" >&2; kill -9 "$pid"; }
    echo "$1 stopped (pid $pid)"
  fi
  rm -f "$2"
}

start_broker() {   # Kafka 3.9.1, single-node KRaft: PLAINTEXT 127.0.0.1:9092, controller 9093,
                   # SASL_PLAINTEXT 127.0.0.1:9094 (OAUTHBEARER checked by the MSK IAM stand-in)
  local lib="$BROKER/lib" pom="$ROOT/scripts/broker/pom.xml"
  if [ ! "$lib/.resolved" -nt "$pom" ]; then   # (re)resolve when the pom is newer than the jars
    rm -rf "$lib"
    mvn -B -q -f "$pom" dependency:copy-dependencies -DoutputDirectory="$lib" > "$BROKER/resolve.log" 2>&1 \
      || { cat "$BROKER/resolve.log" >&2; echo "resolving the broker's jars failed" >&2; exit 1; }
    touch "$lib/.resolved"
  fi
  port_open 9092 && { echo "port 9092 is already in use by something else" >&2; exit 1; }
  rm -rf "$BROKER/iam"   # the MSK IAM stand-in, built against the broker's own jars
  "${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -cp "$lib/*" -d "$BROKER/iam" "$ROOT/stubs/MskIamCheckHandler.java"
  rm -rf "$BROKER/data"
  cat > "$BROKER/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093,SASL_PLAINTEXT://127.0.0.1:9094
advertised.listeners=PLAINTEXT://127.0.0.1:9092,SASL_PLAINTEXT://127.0.0.1:9094
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT
inter.broker.listener.name=PLAINTEXT
sasl.enabled.mechanisms=OAUTHBEARER
listener.name.sasl_plaintext.oauthbearer.sasl.jaas.config=org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required unsecuredLoginStringClaim_sub="broker";
listener.name.sasl_plaintext.oauthbearer.sasl.server.callback.handler.class=MskIamCheckHandler
log.dirs=$BROKER/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  local uuid
  uuid="$("$JAVA" "$LOG4J" -cp "$lib/*" kafka.tools.StorageTool random-uuid 2>/dev/null)"
  "$JAVA" "$LOG4J" -cp "$lib/*" kafka.tools.StorageTool format -t "$uuid" -c "$BROKER/server.properties" \
    > "$BROKER/broker.log" 2>&1
  nohup "$JAVA" -Xmx512m "$LOG4J" -cp "$BROKER/iam:$lib/*" kafka.Kafka "$BROKER/server.properties" \
    >> "$BROKER/broker.log" 2>&1 < /dev/null &
  echo $! > "$BROKER/broker.pid"
  wait_port broker "$BROKER/broker.pid" 9092 90 "$BROKER/broker.log"
  echo "broker up on 127.0.0.1:9092 (pid $(cat "$BROKER/broker.pid"), log $BROKER/broker.log)"
}

start_registry() {   # schema-registry stand-in on 127.0.0.1:8081 (RegistryUrl=http://127.0.0.1:8081)
  port_open 8081 && { echo "port 8081 is already in use by something else" >&2; exit 1; }
  nohup "$JAVA" "$ROOT/stubs/SchemaRegistryStub.java" 8081 > "$SVC/registry.log" 2>&1 < /dev/null &
  echo $! > "$SVC/registry.pid"
  wait_port registry "$SVC/registry.pid" 8081 30 "$SVC/registry.log"
  echo "schema registry stand-in up on 127.0.0.1:8081 (pid $(cat "$SVC/registry.pid"))"
}

start_metadata() {   # AWS instance-metadata stand-in on 127.0.0.1:1338 (AWS_EC2_METADATA_SERVICE_ENDPOINT)
  port_open 1338 && { echo "port 1338 is already in use by something else" >&2; exit 1; }
  nohup "$JAVA" "$ROOT/stubs/Ec2MetadataStub.java" 1338 > "$SVC/metadata.log" 2>&1 < /dev/null &
  echo $! > "$SVC/metadata.pid"
  wait_port metadata "$SVC/metadata.pid" 1338 30 "$SVC/metadata.log"
  echo "instance-metadata stand-in up on 127.0.0.1:1338 (pid $(cat "$SVC/metadata.pid"))"
}

stop_all() {
  stop_pid metadata "$SVC/metadata.pid"
  stop_pid registry "$SVC/registry.pid"
  stop_pid broker "$BROKER/broker.pid"
}

case "$1" in
  start)
    stop_all   # a start always begins from a clean slate
    mkdir -p "$BROKER"
    start_broker
    start_registry
    start_metadata
    ;;
  stop) stop_all ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
