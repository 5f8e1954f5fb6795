#!/usr/bin/env bash
# Build step (generate-test-resources): points the servers the code names at this machine for
# tests and start commands. Writes a hosts file (read through -Djdk.net.hosts.file), a key for
# the stand-in servers in stubs/ and a trust store that trusts it (-Djavax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stand-in
HOSTS="api.service.example contents.example images.example app-contents.example wifi-log.example www.goo.ne.jp sts.amazonaws.com kinesis.ap-northeast-1.amazonaws.com"
mkdir -p "$D"
# A new host list needs a new key.
[ "$(cat "$D/hosts.list" 2>/dev/null)" = "$HOSTS" ] || rm -f "$D/server.p12" "$D/trust.p12"
echo "$HOSTS" > "$D/hosts.list"
{
    echo "127.0.0.1 localhost"
    for h in $HOSTS; do echo "127.0.0.1 $h"; done
} > "$D/hosts"
if [ ! -f "$D/server.p12" ]; then
    san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=stand-in" -ext "SAN=${san}dns:localhost" \
        -keystore "$D/server.p12" -storetype PKCS12 -storepass stand-in
    keytool -exportcert -alias stand-in -keystore "$D/server.p12" -storepass stand-in -file "$D/server.crt" >/dev/null
    keytool -importcert -noprompt -alias stand-in -file "$D/server.crt" \
        -keystore "$D/trust.p12" -storetype PKCS12 -storepass stand-in
fi
