#!/usr/bin/env bash
# Starts the server stand-in with the mod loaded and reads its console from standard input.
# Arguments: [--run DIR] [--mod id[=version]]...   (build first: see README)
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
exec "$JAVA_HOME/bin/java" -cp "001_selleria/target/classes:$(cat 001_selleria/target/classpath.txt)" \
    net.fabricmc.loader.impl.launch.Launch "$@"
