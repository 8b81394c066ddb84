#!/usr/bin/env bash
# Installs (if missing) and starts MariaDB and PostgreSQL on this machine and creates the test
# user and databases the legacy installer's database checks (019, 020, 043) use:
#   user "installer", password "installer"; databases "notification" and "scheduler".
set -euo pipefail
need=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need+=(mariadb-server)
command -v pg_ctlcluster >/dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

# MariaDB
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe --user=mysql >/dev/null 2>&1 &)
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS notification;
CREATE DATABASE IF NOT EXISTS scheduler;
CREATE USER IF NOT EXISTS 'installer'@'localhost' IDENTIFIED BY 'installer';
CREATE USER IF NOT EXISTS 'installer'@'127.0.0.1' IDENTIFIED BY 'installer';
GRANT ALL ON notification.* TO 'installer'@'localhost', 'installer'@'127.0.0.1';
GRANT ALL ON scheduler.* TO 'installer'@'localhost', 'installer'@'127.0.0.1';
SQL

# PostgreSQL
cluster=$(pg_lsclusters -h | awk 'NR==1{print $1" "$2}')
pg_ctlcluster $cluster start 2>/dev/null || true
for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='installer'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE USER installer PASSWORD 'installer'\""
for db in notification scheduler; do
  su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1 \
    || su postgres -c "createdb -O installer $db"
done
echo "MariaDB and PostgreSQL are running (user installer/installer, databases notification and scheduler)"
