#!/bin/sh
# Stand-in for the node keystore the maker provisions: makes /opt/treloProxy/keys/node.keystore, the
# server's own TLS identity (JKS, password as SSLChannelFactory reads it, organisation and a common name
# ending in that organisation's server cue). It is self-signed, so no peer trusts it and no licence follows.
KS=${1:-/opt/treloProxy/keys/node.keystore}
[ -f "$KS" ] && exit 0
mkdir -p "$(dirname "$KS")"
KEYTOOL=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)/bin/keytool
exec "$KEYTOOL" -genkeypair -keystore "$KS" -storetype JKS -storepass keystorechangeme -keypass keystorechangeme \
  -alias node -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=devboxVll, O=Bratefen Data Services, C=GR"
