#!/usr/bin/env bash
# Starts the local replacements for the app's servers (see README, "Stubs and stand-ins").
# The app keeps its https:// URLs: this script maps their host names to loopback addresses in /etc/hosts
# (run as root), makes a TLS certificate for them at run time and a Java trust store that the tests'
# JVM is pointed at (pom.xml, surefire argLine), then starts each server found in stubs/<name>/server.py
# under Debian's python3, which has python3-cryptography (.ci/run installs it where missing).
# usage: stubs/start.sh [name...]   (no name: all of them; a running one is restarted)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$here/../target/stubs
mkdir -p "$out"
# name  loopback address  host name
table="broker 127.0.0.2 broker.service.example
translator 127.0.0.3 translator.service.example
website 127.0.0.4 www.service.example"

if [ ! -f "$out/truststore.jks" ]; then
  sans=$(echo "$table" | awk '{printf "%sDNS:%s", (NR>1?",":""), $3}')
  openssl req -x509 -newkey rsa:2048 -nodes -days 3 -subj "/CN=stubs" -addext "subjectAltName=$sans" \
    -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  rm -f "$out/truststore.jks"
  keytool -importcert -noprompt -alias stubs -file "$out/cert.pem" -keystore "$out/truststore.jks" \
    -storepass changeit >/dev/null 2>&1
fi

echo "$table" | while read -r name addr host; do
  [ $# -eq 0 ] || [[ " $* " == *" $name "* ]] || continue
  [ -f "$here/$name/server.py" ] || continue
  grep -qE "^$addr[[:space:]]+$host\$" /etc/hosts || echo "$addr $host" >> /etc/hosts
  # a running one, of this checkout or another, holds the address: stop it first
  pkill -f "$name/server.py --bind $addr " && sleep 0.3 || true
  nohup /usr/bin/python3 "$here/$name/server.py" --bind "$addr" --port 443 --cert "$out/cert.pem" --key "$out/key.pem" \
    > "$out/$name.log" 2>&1 &
  echo $! > "$out/$name.pid"
  for _ in $(seq 50); do (echo > "/dev/tcp/$addr/443") 2>/dev/null && break; sleep 0.1; done
  echo "stub $name: https://$host -> $addr:443 (log $out/$name.log)"
done
