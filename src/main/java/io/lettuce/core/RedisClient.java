/*
 * Intercepts standalone async connection setup by taking the connection future from
 * OriginMethod.call() and handing it to WeaveRedisClient.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;

import java.time.Duration;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public class RedisClient {
//	START 1. 커넥션 연결되었을 때의 RedisURI 받아오기
	private <K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectStandaloneAsync(RedisCodec<K, V> codec,
			RedisURI redisURI, Duration timeout) {
		ConnectionFuture<StatefulRedisConnection<K, V>> connectionFuture = OriginMethod.call();
		// The caller receives the wrapped future. When it completes with a connection, the
		// connection has been tagged with the RedisURI passed in.
		return new WeaveRedisClient<K, V>().connectStatefulAsyncWrapper(connectionFuture, redisURI);
	}
//	END 1. 커넥션 연결되었을 때의 RedisURI 받아오기
}
