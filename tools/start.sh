#!/usr/bin/env bash
# Starts the app the way it runs here: MainActivity under Robolectric (the host: stubs/.../Phone.kt), with the
# stand-ins of stubs/ started; the app keeps its hosted account-service address, which they route to the local account
# service. Type commands at the prompt.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=target/stubs/stubs.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dstubs.keystore=target/stubs/stubs.p12 -Dstubs.hosts=stubs/hosts.txt -Dsun.net.http.allowRestrictedHeaders=true \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" org.junit.runner.JUnitCore com.evtalio.stubs.Phone
