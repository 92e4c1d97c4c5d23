/*
 * Tags each pooled cluster connection with the RedisClusterNode that owns the requested slot once
 * its future completes. writeCommand in ClusterDistributionChannelWriter can then report which
 * node served a command.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public class WeaveRedisCluster<K, V> {
	public CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnectionWrapper(
			CompletableFuture<StatefulRedisConnection<K, V>> future, int slot,
			RedisClusterNode redisClusterNode) {
		// The returned stage ends like the input. On failure the connection is null, so no node is
		// stored.
		return future.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable t) {
				if(connection instanceof StatefulRedisConnectionImpl){
					((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode = redisClusterNode;
				}
			}
		});
	}

	public CompletableFuture<StatefulRedisConnection<K, V>> getReadConnectionWrapper(
			CompletableFuture<StatefulRedisConnection<K, V>> future, int slot,
			RedisClusterNode redisClusterNode) {
		// Does the same as the write path, storing whatever node the caller resolved for the slot.
		return future.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable t) {
				if(connection instanceof StatefulRedisConnectionImpl){
					((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode = redisClusterNode;
				}
			}
		});
	}
}
