#!/bin/sh
# Runs one of the programs on Temurin JDK 25 with the flags they need, after the build (see README):
#   ./run.sh <main class> [args...]      extra JVM options go in JAVA_OPTS
D=$(cd "$(dirname "$0")" && pwd)
JAVA=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)/bin/java
exec "$JAVA" --add-exports java.base/jdk.internal.access=ALL-UNNAMED --enable-native-access=ALL-UNNAMED \
  -Djava.library.path="$D/target/native" $JAVA_OPTS -cp "$D/target/classes:$D/target/lib/*" "$@"
