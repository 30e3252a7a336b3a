#!/bin/sh
# Makes the backend replacement's self-signed certificate (for every host name in stubs/hosts) in
# <build dir>/backend.jks, only when it is missing. The server (stubs/backend) uses this store as its
# key store and the tests' JVM trusts it through -Djavax.net.ssl.trustStore.
# Usage: scripts/cert.sh <build dir>
set -e
dir="${1:-target}"
store="$dir/backend.jks"
[ -f "$store" ] && exit 0
mkdir -p "$dir"
hosts="$(dirname "$0")/../stubs/hosts"
san=$(awk '!/^#/ && NF >= 2 { printf "%sdns:%s", sep, $2; sep="," }' "$hosts")
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend replacement" -ext "san=$san" -storetype PKCS12 \
    -keystore "$store" -storepass backend -keypass backend -noprompt
