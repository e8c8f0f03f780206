#!/usr/bin/env bash
# Cloud Foundry stand-in: the platform cannot be had here. This script gives a command the
# environment that Cloud Foundry gives the service, VCAP_APPLICATION and VCAP_SERVICES, with the
# bound services on this machine: TeS_DB (MySQL family) on the local MariaDB and TeS_Redis on the
# local Redis. Usage: stubs/cloud-foundry.sh COMMAND [ARG...]
set -e

# Spring Cloud Connectors wants a user and a password in the service's uri: make that user.
mariadb -h 127.0.0.1 -u root -e "CREATE USER IF NOT EXISTS tes IDENTIFIED BY 'tes'; GRANT ALL ON test.* TO tes"

export VCAP_APPLICATION='{"application_name":"tes","name":"tes","space_name":"local","uris":["localhost:8080"]}'
export VCAP_SERVICES='{
  "p-mysql": [{"name": "TeS_DB", "label": "p-mysql", "tags": ["mysql"], "credentials": {
    "uri": "mysql://tes:tes@127.0.0.1:3306/test",
    "jdbcUrl": "jdbc:mysql://127.0.0.1:3306/test?user=tes&password=tes&sessionVariables=sql_mode=ORACLE"}}],
  "p-redis": [{"name": "TeS_Redis", "label": "p-redis", "tags": ["redis"], "credentials": {
    "host": "127.0.0.1", "port": 6379}}]
}'

exec "$@"
