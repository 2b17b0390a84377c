#!/bin/sh
# Builds showcase.war, sets WildFly 39 up under run/ (unpacked once) and runs it in the
# foreground on 127.0.0.1 with showcase.properties. Stop it with Ctrl-C.
set -e
cd "$(dirname "$0")"
mvn -B -q verify -DskipTests
cd run
WILDFLY=wildfly-39.0.1.Final
if [ ! -d "$WILDFLY" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=org.wildfly:wildfly-dist:39.0.1.Final:zip -DoutputDirectory=.
    unzip -q wildfly-dist-39.0.1.Final.zip
    rm wildfly-dist-39.0.1.Final.zip
fi
mkdir -p data/users data/files
"$WILDFLY/bin/jboss-cli.sh" --file=showcase.cli
# In the background of standalone.sh, which passes Ctrl-C and SIGTERM on to WildFly.
export LAUNCH_JBOSS_IN_BACKGROUND=1
exec "$WILDFLY/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 \
    -P=showcase.properties
