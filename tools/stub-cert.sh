#!/usr/bin/env bash
# Makes target/stubs/stubs.p12: a self-signed key and certificate for the stand-in servers of stubs/, naming every
# host of stubs/hosts.txt and 127.0.0.1. The test and start runs use it as their trust store (the app's own
# resources trust nothing new). Run by Maven in generate-test-resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs/stubs.p12
san="ip:127.0.0.1"
for h in $(sed 's/#.*//' stubs/hosts.txt); do san="$san,dns:$h"; done
stamp=target/stubs/san.txt
[ -f "$out" ] && [ "$(cat "$stamp" 2>/dev/null)" = "$san" ] && exit 0
mkdir -p target/stubs
rm -f "$out"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=EvtaLio stand-ins" \
  -ext "SAN=$san" -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
echo "$san" > "$stamp"
