#!/usr/bin/env bash
# The start command (README): the center stand-in and the app under Robolectric, its host.
# Usage: ./start.sh [CENTER_DIR] [SECONDS]   (defaults: stubs/center/example, 300)
# Type the remote's keys as words and Enter: ok, up, down, left, right, back; home, open, quit;
# on an Android screen opened by the app: allow, pick FILE, choose, back.
set -euo pipefail
cd "$(dirname "$0")"
dir=$(cd "${1:-stubs/center/example}" && pwd)
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:target/robolectric:$(cat target/test.classpath)" \
  -Drobolectric.usePreinstrumentedJars=false -Dcenter.dir="$dir" -Dharness.seconds="${2:-300}" \
  -Djavax.net.ssl.trustStore="$dir/center.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 org.junit.runner.JUnitCore com.lormerix.tv.StartHarness
