package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import valvadex.agent.api.weaving.Weaving;

/**
 * Adds what a connection is tagged with: the URI a standalone connection was opened with, and the
 * cluster node a pooled cluster connection serves.
 */
@Weaving
public class StatefulRedisConnectionImpl<K, V> {
	public RedisURI weaveRedisURI;
	public RedisClusterNode weaveClusterNode;
}
