#!/bin/sh
# Starts one instance of the app (see Launcher): ./app NUMBER SWITCH_HOST SWITCH_PORT SECONDS [TO_NUMBER FILE]
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -B -q test-compile >&2 || exit 1
exec java -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" com.elvalio.itelmobiledialer.Launcher "$@"
