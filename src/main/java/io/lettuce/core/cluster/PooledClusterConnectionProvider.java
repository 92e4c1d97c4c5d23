package io.lettuce.core.cluster;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
class PooledClusterConnectionProvider<K, V> {
	private Partitions partitions;

//	START 1. 풀에서 받아온 ConnectionFuture를 WhenComplete를 활용해 RedisClusterNode 정보 넣기
	private CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnection(int slot) {
		// The original runs first; the node owning the slot is then attached to the connection
		// when the future completes.
		CompletableFuture<StatefulRedisConnection<K, V>> writeConnection = OriginMethod.call();
		RedisClusterNode partitionBySlot = partitions.getPartitionBySlot(slot);
		return new WeaveRedisCluster<K, V>().getWriteConnectionWrapper(writeConnection, slot, partitionBySlot);
	}
//	END 1. 풀에서 받아온 ConnectionFuture를 WhenComplete를 활용해 RedisClusterNode 정보 넣기

//	START 2. 풀에서 받아온 ConnectionFuture를 WhenComplete를 활용해 RedisClusterNode 정보 넣기
	private CompletableFuture<StatefulRedisConnection<K, V>> getReadConnection(int slot) {
		// Mirrors the write path, so read connections also carry the node serving the slot.
		CompletableFuture<StatefulRedisConnection<K, V>> readConnection = OriginMethod.call();
		RedisClusterNode partitionBySlot = partitions.getPartitionBySlot(slot);
		return new WeaveRedisCluster<K, V>().getReadConnectionWrapper(readConnection, slot, partitionBySlot);
	}
//	END 2. 풀에서 받아온 ConnectionFuture를 WhenComplete를 활용해 RedisClusterNode 정보 넣기
}
