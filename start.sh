#!/usr/bin/env bash
# Starts the game-server stand-in (once, on the port of the JAD's Gateway-Host, 8888 unless built
# with -Dgateway.host=127.0.0.1:PORT) and a phone: MicroEmulator's window with the built JAD. Run
# it again for a second phone on the same stand-in.
set -e
cd "$(dirname "$0")"
[ -f target/gomoku.jad ] || mvn -q package -DskipTests
[ -f target/emulator.classpath ] || mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
port=$(sed -n 's/^Gateway-Host: 127\.0\.0\.1:\([0-9]*\).*/\1/p' target/gomoku.jad)
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
    nohup java stubs/server/gameserver/GameServer.java $port >> target/gameserver.log 2>&1 &
    for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
fi
exec java -Dmicroedition.profiles=MIDP-2.0 -cp "$(cat target/emulator.classpath)" org.microemu.app.Main target/gomoku.jad
