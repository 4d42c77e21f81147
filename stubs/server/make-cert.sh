#!/usr/bin/env bash
# Stand-in for the server's real certificate: makes, if missing, the stand-in server's key pair
# (server.p12, one certificate whose names are every name in the hosts file) and the clients'
# trust store with that certificate (truststore.p12). Run by Maven (generate-test-resources).
# Usage: make-cert.sh <out dir> <hosts file> [<java home>]
set -euo pipefail
out="$1"; hosts="$2"; keytool="${3:+$3/bin/}keytool"
[ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
pass=standin   # StandInServer.STORE_PASSWORD
"$keytool" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" -ext "SAN=$san"
"$keytool" -exportcert -keystore "$out/server.p12" -storepass "$pass" -alias standin -rfc -file "$out/server.crt"
"$keytool" -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass" \
  -alias standin -file "$out/server.crt"
