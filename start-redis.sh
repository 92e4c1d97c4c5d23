#!/usr/bin/env bash
# Starts Debian's redis-server for the example and the tests: a standalone server on
# 127.0.0.1:6379 and a one-node Redis Cluster on 127.0.0.1:7000 that holds all 16384 slots.
set -e
dir=${REDIS_DIR:-/tmp/valvadex-redis}
mkdir -p "$dir"
redis-cli -p 6379 ping >/dev/null 2>&1 ||
	redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --dir "$dir" --logfile 6379.log
if ! redis-cli -p 7000 ping >/dev/null 2>&1; then
	rm -f "$dir/nodes-7000.conf"
	redis-server --bind 127.0.0.1 --port 7000 --daemonize yes --save '' --dir "$dir" --logfile 7000.log \
		--cluster-enabled yes --cluster-config-file nodes-7000.conf --cluster-announce-ip 127.0.0.1
fi
for i in $(seq 100); do
	redis-cli -p 6379 ping >/dev/null 2>&1 && redis-cli -p 7000 ping >/dev/null 2>&1 && break
	sleep 0.1
done
redis-cli -p 7000 cluster info | grep -q cluster_state:ok || redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
for i in $(seq 100); do
	redis-cli -p 7000 cluster info | grep -q cluster_state:ok && echo "Redis is up on 6379 and cluster on 7000" && exit 0
	sleep 0.1
done
echo "Redis Cluster on 7000 did not reach cluster_state:ok" >&2
exit 1
