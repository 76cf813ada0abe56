#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages when missing, starts both on 127.0.0.1,
# creates the bubu database and its user, and loads the schema. A second run changes nothing.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

if ! mariadb-admin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no >/dev/null
  for i in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb -e "CREATE DATABASE IF NOT EXISTS bubu;
  CREATE USER IF NOT EXISTS 'bubu'@'%' IDENTIFIED BY 'bubu';
  GRANT ALL ON bubu.* TO 'bubu'@'%';"
mariadb bubu < src/main/resources/schema.sql
