#!/usr/bin/env bash
# Build step (Maven, generate-test-resources): makes the TLS certificate of the stand-in servers of
# stubs/ for every host name in stubs/hosts, and a trust store holding it, which the test JVM and
# the start command are given (javax.net.ssl.trustStore) so the app's https and wss calls reach them.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub-tls
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names=$(grep -v '^#' stubs/hosts | tr -s ' ' '\n' | grep -v '^127' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example -ext "SAN=$names"
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias server -file "$dir/server.cer"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias server \
  -file "$dir/server.cer"
