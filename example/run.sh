#!/usr/bin/env bash
# Starts the example build with the stand-ins from ../stubs (GitLab's API and Gradle's version service)
# on free loopback ports, and stops them again. Needs `gradle build` in the folder above first.
set -euo pipefail
cd "$(dirname "$0")"

free_port() { python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
gitlab_port=$(free_port)
versions_port=$(free_port)
python3 ../stubs/gitlab_api.py "$gitlab_port" example-token & gitlab=$!
python3 ../stubs/gradle_versions.py "$versions_port" 4.10.3 & versions=$!
trap 'kill $gitlab $versions' EXIT
for port in "$gitlab_port" "$versions_port"; do
    until python3 -c "import socket; socket.create_connection(('127.0.0.1', $port))" 2>/dev/null; do sleep 0.2; done
done

export CI_API_V4_URL="http://127.0.0.1:$gitlab_port/api/v4" CI_PROJECT_ID=example CI_COMMIT_SHA="$(git rev-parse HEAD)"
gradle --no-daemon -Dmaven.repo.local="$PWD/build/m2" -PversionsPort="$versions_port" -PgitlabToken=example-token \
    clean buildInstall run checkGradleUpdates gitlabCreateTag printInfo
