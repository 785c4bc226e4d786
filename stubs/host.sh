#!/usr/bin/env bash
# Stand-in for the game's download host: builds the stand-in client and plugins into target/host and serves them.
# Usage: stubs/host.sh [PORT]   (default 8080)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8080}
mkdir -p target/host target/client-classes
javac -d target/client-classes stubs/ExiledClient.java
jar --create --file target/host/client.jar --main-class ExiledClient -C target/client-classes .
jar --create --file target/host/plugins.zip --no-manifest -C stubs/plugins .
exec java stubs/DownloadServer.java target/host "$port"
