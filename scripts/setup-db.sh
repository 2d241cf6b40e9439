#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it on localhost:3306 and
# creates the database and user that the sample model's KaYaDiagram names (kaya / kaya / kaya).
set -euo pipefail
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi
for _ in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS kaya;
CREATE USER IF NOT EXISTS 'kaya'@'localhost' IDENTIFIED BY 'kaya';
CREATE USER IF NOT EXISTS 'kaya'@'127.0.0.1' IDENTIFIED BY 'kaya';
GRANT ALL PRIVILEGES ON kaya.* TO 'kaya'@'localhost';
GRANT ALL PRIVILEGES ON kaya.* TO 'kaya'@'127.0.0.1';
SQL
