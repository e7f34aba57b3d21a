#!/bin/sh
# Builds the MIDlet and the stand-ins (stubs/), starts the stand-in game server and gateway, then
# opens MoMoHall in MicroEmulator's window. Closing the window stops the stand-ins too.
# Stand-in settings may be passed in STANDIN_OPTS, e.g. STANDIN_OPTS=-Dstandin.offerVersion=1.3.0
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java $STANDIN_OPTS -cp "target/test-classes:$CP" standin.StandIns &
STANDINS=$!
trap 'kill $STANDINS' EXIT
java -Dgame.host=127.0.0.1 -Dgateway.address=127.0.0.1:8080 -cp "$CP" \
  org.microemu.app.Main --appclassloader system com.selbevex.kjava.netplatform.hall.MoMoHall
