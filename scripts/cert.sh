#!/bin/sh
# Makes the backend replacement's self-signed certificate (for every host name in stubs/hosts) in
# <build dir>/backend.jks, when it is missing or was made for other names (the names it was made for
# are kept beside it in backend.jks.names). The server (stubs/backend) uses this store as its key
# store and the tests' JVM trusts it through -Djavax.net.ssl.trustStore.
# Usage: scripts/cert.sh <build dir>
set -e
dir="${1:-target}"
store="$dir/backend.jks"
hosts="$(dirname "$0")/../stubs/hosts"
san=$(awk '!/^#/ && NF >= 2 { printf "%sdns:%s", sep, $2; sep="," }' "$hosts")
[ -f "$store" ] && [ "$(cat "$store.names" 2>/dev/null)" = "$san" ] && exit 0
mkdir -p "$dir"
rm -f "$store" "$store.names"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend replacement" -ext "san=$san" -storetype PKCS12 \
    -keystore "$store" -storepass backend -keypass backend -noprompt
echo "$san" > "$store.names"
