#!/bin/sh
# Starts the check server stand-in (stub.CheckServer, on https://localhost:8443, kept running for
# later starts; NO_SERVER=1 skips it) and then the store under Robolectric (stub.StoreStart).
# Arguments are the user's steps; without them, steps are read from standard input. MAIN picks
# another class to run the same way (stub.SignerExample).
set -e
cd "$(dirname "$0")/.."
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
WORK=target/check-server
if [ "$NO_SERVER" != 1 ] && ! { [ -f target/check-server.pid ] && kill -0 "$(cat target/check-server.pid)" 2>/dev/null; }; then
  java stubs/java/stub/CheckServer.java stubs/server "$WORK" 8443 > target/check-server.log 2>&1 &
  echo $! > target/check-server.pid
  for i in $(seq 60); do grep -q https target/check-server.log && break; sleep 0.5; done
  cat target/check-server.log
fi
TRUST=""
[ -f "$WORK/truststore.p12" ] && TRUST="-Djavax.net.ssl.trustStore=$WORK/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED $TRUST \
  -cp "target/test-classes:target/classes:target/monitor-classes/classes.jar:$(cat target/classpath.txt)" "${MAIN:-stub.StoreStart}" "$@"
