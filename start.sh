#!/bin/sh
# Builds the MIDlet and opens it in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
exec java -Dgame.host=127.0.0.1 -Dgateway.address=127.0.0.1:8080 -cp "$CP" \
  org.microemu.app.Main --appclassloader system com.selbevex.kjava.netplatform.hall.MoMoHall
