/*
 * Checks through RedisClient that a standalone connection's added weaveRedisURI field, read by
 * reflection, holds the same RedisURI the client was created with. Also checks that a failed
 * connect still throws RedisConnectionException.
 */
package valvadex.lettuce6_2;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;

import org.junit.jupiter.api.Test;

/** Through the woven RedisClient: a standalone connection keeps the URI it was opened with. */
class StandaloneConnectionTest {
	@Test
	void connectionKeepsItsUri() throws Exception {
		RedisURI uri = RedisURI.create("redis://127.0.0.1:6379");
		RedisClient client = RedisClient.create(uri);
		try {
			StatefulRedisConnection<String, String> connection = client.connect();
			// assertSame requires the kept object itself, not an equal copy.
			assertSame(uri, connection.getClass().getField("weaveRedisURI").get(connection));
		} finally {
			client.shutdown();
		}
	}

	@Test
	void failedConnectStillFails() {
		RedisClient client = RedisClient.create("redis://127.0.0.1:1");
		try {
			assertThrows(RedisConnectionException.class, client::connect);
		} finally {
			client.shutdown();
		}
	}
}
