#!/usr/bin/env bash
# Private test network of JOBS.md: prepares on the host (apt, CA, certificate, trust store, Maven
# artifacts), then re-runs itself under `unshare -n` with mosquitto (TLS 8883), coturn (STUN on 3478
# and 19302), the ntfy and licence stand-ins (stubs/) and runs Maven offline there.
#   bash testnet/run.sh test [extra mvn args...]
#   bash testnet/run.sh start SECONDS
set -euo pipefail
SELF=$(readlink -f "$0"); ROOT=$(dirname "$(dirname "$SELF")"); cd "$ROOT"
OUT=$ROOT/target/testnet
IP=10.77.0.1 LIC_IP=10.77.0.2 PASS=changeit
NAMES="broker.hivemq.com broker.emqx.io test.mosquitto.org ntfy.sh stun.l.google.com stun1.l.google.com stun.cloudflare.com"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-"$(dpkg --print-architecture)" 2>/dev/null || ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
export JAVA_HOME
log() { echo "== testnet: $*" >&2; }

prep() {
  local missing=()
  for p in aapt android-framework-res mosquitto coturn iptables iproute2 openssl; do
    dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
  done
  if [ ${#missing[@]} -gt 0 ]; then
    log "apt-get install ${missing[*]}"
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
  fi
  rm -rf "$OUT"; mkdir -p "$OUT"; cd "$OUT"
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 30 -keyout ca.key -out ca.crt \
    -subj "/CN=testnet run CA" -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  local san; san=$(for n in $NAMES license.lorrera.com; do printf 'DNS:%s,' "$n"; done)"IP:$IP,IP:$LIC_IP"
  printf '%s\n' "basicConstraints=critical,CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment" \
    "extendedKeyUsage=serverAuth" "subjectAltName=$san" > server.ext
  openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=testnet server" 2>/dev/null
  openssl x509 -req -sha256 -days 30 -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial \
    -extfile server.ext -out server.crt 2>/dev/null
  "$JAVA_HOME/bin/keytool" -importcert -noprompt -alias testnet-ca -file ca.crt \
    -keystore truststore.p12 -storetype PKCS12 -storepass "$PASS" >/dev/null
  cd "$ROOT"
  log "resolving Maven artifacts"
  mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
}

PIDS=()
teardown() {
  set +e
  for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null; done
  for p in "${PIDS[@]}"; do wait "$p" 2>/dev/null; done
  ip link del va 2>/dev/null
}

wait_port() {  # t|u port
  for _ in $(seq 1 100); do ss -Hln"$1" "sport = :$2" | grep -q . && return 0; sleep 0.1; done
  log "port $1/$2 never opened"; return 1
}

inside() {
  trap teardown EXIT
  ip link set lo up
  ip link add va type veth peer name vb
  ip addr add $IP/24 dev va
  ip addr add $LIC_IP/24 dev va
  ip link set va multicast on; ip link set vb multicast on
  ip link set va up; ip link set vb up
  ip route add default via $IP dev va 2>/dev/null || ip route add default dev va
  { echo "127.0.0.1 localhost $(hostname)"; for n in $NAMES; do echo "$IP $n"; done
    echo "$LIC_IP license.lorrera.com"; } > "$OUT/hosts"
  cat > "$OUT/mosquitto.conf" <<CONF
per_listener_settings false
allow_anonymous true
user root
persistence false
log_dest stdout
listener 8883 $IP
cafile $OUT/ca.crt
certfile $OUT/server.crt
keyfile $OUT/server.key
CONF
  mosquitto -c "$OUT/mosquitto.conf" > "$OUT/mosquitto.log" 2>&1 & PIDS+=($!)
  turnserver -n --stun-only --no-tls --no-dtls --no-cli --listening-ip $IP --listening-port 3478 \
    --aux-server "$IP:19302" --log-file stdout --simple-log --userdb "$OUT/turndb" \
    --pidfile "$OUT/turnserver.pid" > "$OUT/turnserver.log" 2>&1 & PIDS+=($!)
  python3 "$ROOT/stubs/ntfy_server.py" $IP 443 "$OUT/server.crt" "$OUT/server.key" > "$OUT/ntfy.log" 2>&1 & PIDS+=($!)
  python3 "$ROOT/stubs/license_server.py" $LIC_IP 443 "$OUT/server.crt" "$OUT/server.key" > "$OUT/license.log" 2>&1 & PIDS+=($!)
  wait_port t 8883; wait_port u 3478; wait_port u 19302; wait_port t 443
  [ "$(ss -Hlnt 'sport = :443' | wc -l)" -ge 2 ] || { sleep 1; [ "$(ss -Hlnt 'sport = :443' | wc -l)" -ge 2 ]; }
  local args="-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"
  local rc=0 mode=$1; shift
  if [ "$mode" = start ]; then
    mvn -o -B test "-Dtestnet.args=$args" -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "-Dzf.start.seconds=$1" || rc=$?
  else
    mvn -o -B test "-Dtestnet.args=$args" "$@" || rc=$?
  fi
  return $rc
}

case "${1:-}" in
  __inside) shift; inside "$@" ;;
  test) prep; exec unshare -n bash "$SELF" __inside "$@" ;;
  start) [ -n "${2:-}" ] || { echo "usage: run.sh start SECONDS" >&2; exit 2; }
         prep; exec unshare -n bash "$SELF" __inside start "$2" ;;
  *) echo "usage: bash testnet/run.sh test [mvn args...] | start SECONDS" >&2; exit 2 ;;
esac
