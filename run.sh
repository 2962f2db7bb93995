#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window at 240 x 400.
# Extra "Key: value" lines for the descriptor can be given in a file: ./run.sh extra.jad
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
jad=DCMonsters.jad
if [ -n "$1" ]; then
  jad=target/try.jad
  cat DCMonsters.jad "$1" > "$jad"
fi
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --resizableDevice 240 400 --propertiesjad "$jad" DCMonsters
