#!/usr/bin/env bash
# Builds the extension and starts Keycloak 16.1.1 with it at http://localhost:8080/sso/auth.
# With "test", runs the tests against that server instead, then stops it.
set -euo pipefail
cd "$(dirname "$0")"
: "${KEYCLOAK_USER:?is the master realm admin to create}" "${KEYCLOAK_PASSWORD:?is that admin password}"
mvn -B -q clean package -DskipTests
kc=target/keycloak-16.1.1
sed -i 's|<web-context>auth<|<web-context>sso/auth<|' $kc/standalone/configuration/standalone.xml
cp target/security-1.0.0.jar $kc/standalone/deployments/
$kc/bin/add-user-keycloak.sh -u "$KEYCLOAK_USER" -p "$KEYCLOAK_PASSWORD"
export KEYCLOAK_USER KEYCLOAK_PASSWORD LAUNCH_JBOSS_IN_BACKGROUND=1
if [ "${1:-}" != test ]; then exec $kc/bin/standalone.sh; fi
$kc/bin/standalone.sh > target/server.log 2>&1 &
server=$!
trap 'kill $server; wait $server' EXIT
until grep -q 'WFLYSRV002[56]' target/server.log; do kill -0 $server; sleep 2; done
env -u KEYCLOAK_USER -u KEYCLOAK_PASSWORD mvn -B test -Dkeycloak.user="$KEYCLOAK_USER" -Dkeycloak.password="$KEYCLOAK_PASSWORD"
