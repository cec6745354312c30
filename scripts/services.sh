#!/usr/bin/env bash
# Installs (when absent) and starts MariaDB, memcached and dnsmasq on loopback, then loads
# conf/*.sql. Safe to run again: what runs already is left running.
set -euo pipefail
cd "$(dirname "$0")/.."

missing=""
command -v mariadbd >/dev/null || missing="$missing mariadb-server"
command -v memcached >/dev/null || missing="$missing memcached"
command -v dnsmasq >/dev/null || missing="$missing dnsmasq"
if [ -n "$missing" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
	for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi

pgrep -x memcached >/dev/null || memcached -d -u memcache -l 127.0.0.1 -p 11211

# Answers only from its own records: a name with two A records, and an SRV record with two
# targets, all on loopback. A dnsmasq that the package started, which would forward, is stopped.
pgrep -f "dnsmasq --no-resolv" >/dev/null || { pkill -x dnsmasq || true; sleep 1; dnsmasq --no-resolv --no-hosts --listen-address=127.0.0.1 \
	--bind-interfaces --port=53 \
	--host-record=db.sp.test,127.0.0.1 --host-record=db.sp.test,127.0.0.2 \
	--host-record=db1.sp.test,127.0.0.1 --host-record=db2.sp.test,127.0.0.2 \
	--srv-host=_db._tcp.db.sp.test,db1.sp.test,3306,0,1 \
	--srv-host=_db._tcp.db.sp.test,db2.sp.test,3307,0,1; }

mysql < conf/serviceplatform.sql
for f in conf/*.sql; do [ "$f" = conf/serviceplatform.sql ] || mysql < "$f"; done
mkdir -p logs
