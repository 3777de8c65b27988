#!/usr/bin/env bash
# Part of the backend stand-in (a replacement of the product's backend, which can't be had).
# Makes the stand-in's own self-signed RSA certificate for localhost, once per build directory:
#   $1/classes/ru/kingdom/standin/stand-in-keys.p12  key and certificate, read by the server
#   $1/stand-in-trust.p12                           the certificate alone: the trust store that
#                                                   a JVM running the app is given by
#                                                   -Djavax.net.ssl.trustStore
# Both are PKCS12 with the password "stand-in" (a throwaway key for local runs and tests).
set -euo pipefail
target=$1
keys=$target/classes/ru/kingdom/standin/stand-in-keys.p12
trust=$target/stand-in-trust.p12
[ -f "$keys" ] && [ -f "$trust" ] && exit 0
mkdir -p "$(dirname "$keys")"
rm -f "$keys" "$trust" "$target/stand-in.crt"
keytool -genkeypair -noprompt -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost, O=backend stand-in" -ext "SAN=dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$keys" -storepass stand-in -keypass stand-in
keytool -exportcert -noprompt -alias stand-in -keystore "$keys" -storepass stand-in -rfc -file "$target/stand-in.crt"
keytool -importcert -noprompt -alias stand-in -file "$target/stand-in.crt" \
  -storetype PKCS12 -keystore "$trust" -storepass stand-in
