/*
 * Attaches the target RedisURI to a connection once its future completes, so later code can read
 * the address from the connection itself.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulRedisConnection;

import java.util.function.BiConsumer;

public class WeaveRedisClient<K, V> {
	public <K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectStatefulAsyncWrapper(
		ConnectionFuture<StatefulRedisConnection<K, V>> future, RedisURI redisURI) {
		// whenComplete returns a new stage that ends with the same result or exception, and the
		// callback runs on either outcome.
		return future.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable u) {
				// On failure the connection is null, so instanceof is false and nothing is stored.
				if(connection instanceof StatefulRedisConnectionImpl){
					((StatefulRedisConnectionImpl<K, V>) connection).weaveRedisURI = redisURI;
				}
			}
		});
	}
}
