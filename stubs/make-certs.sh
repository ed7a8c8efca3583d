#!/bin/sh
# Makes the keys the bank stand-in (bankstub.BankServer) and the client use, standing in for the
# certificates a bank hands out:
#   <datadir>/server.p12  the bank's TLS key, self-signed, for localhost/127.0.0.1 (password 123456)
#   cert/trust.jks        trust store for the client, holds that certificate (password changeit)
#   cert/client.pfx       test client certificate for signing and two-way TLS (password 123456)
# Usage: stubs/make-certs.sh [datadir]   (default <project>/bank). Only makes what is missing; the
# server key and the trust store are always made together.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DATA=${1:-$ROOT/bank}
mkdir -p "$DATA" "$ROOT/cert"
if [ ! -f "$DATA/server.p12" ] || [ ! -f "$ROOT/cert/trust.jks" ]; then
	rm -f "$DATA/server.p12" "$ROOT/cert/trust.jks" "$DATA/server.cer"
	keytool -genkeypair -alias bank -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=localhost, O=Test Bank, C=CN" -ext san=dns:localhost,ip:127.0.0.1 \
		-storetype PKCS12 -keystore "$DATA/server.p12" -storepass 123456
	keytool -exportcert -alias bank -keystore "$DATA/server.p12" -storepass 123456 -file "$DATA/server.cer"
	keytool -importcert -noprompt -alias bank -file "$DATA/server.cer" \
		-storetype JKS -keystore "$ROOT/cert/trust.jks" -storepass changeit
	rm -f "$DATA/server.cer"
fi
if [ ! -f "$ROOT/cert/client.pfx" ]; then
	keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=CUST0001, OU=OP01, O=Test Customer, C=CN" \
		-storetype PKCS12 -keystore "$ROOT/cert/client.pfx" -storepass 123456
fi
