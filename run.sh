#!/usr/bin/env bash
# Builds the MIDlet and the server stand-in, starts the stand-in on localhost:8088 (the JAD's
# DefaultLocation-URL) and opens the MIDlet in MicroEmulator's window. Closing the window stops the
# stand-in. An argument is the version the stand-in reports (above 1: "upgrade required").
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
java -cp target/test-classes standin.StandIn 8088 "$@" &
standin=$!
trap 'kill $standin' EXIT
java -cp "$(cat target/classpath.txt)" org.microemu.app.Main \
    --appclasspath target/classes --propertiesjad pixtalk.jad com.peltelio.FCMIDlet
