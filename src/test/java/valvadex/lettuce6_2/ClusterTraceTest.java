package valvadex.lettuce6_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.ReadFrom;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;
import io.lettuce.core.codec.ByteArrayCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContext.Step;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/** Keyed commands traced through the woven Lettuce cluster code against the Redis Cluster on 127.0.0.1:7000. */
class ClusterTraceTest {
	static final String NODE = "redis://127.0.0.1:7000 [";

	static RedisClusterClient client;
	static RedisAdvancedClusterCommands<String, String> redis;
	static RedisAdvancedClusterCommands<byte[], byte[]> bytes;

	/**
	 * Counts its deserializations in built, so a test can prove that a traced value was never
	 * turned back into an object.
	 */
	static class Thing implements Serializable {
		static int built;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			built++;
		}
	}

	@BeforeAll
	static void connect() {
		client = RedisClusterClient.create("redis://127.0.0.1:7000");
		redis = client.connect().sync();
		bytes = client.connect(ByteArrayCodec.INSTANCE).sync();
		// Opens the node connections first, so that each traced command is written on the caller's thread.
		redis.get("k1");
		bytes.get("k1".getBytes());
	}

	@AfterAll
	static void shutdown() {
		client.shutdown();
	}

	/**
	 * System properties outlive each test, so every test starts with all four switches on and the
	 * count settings cleared; ConfObserver.run then makes the observers re-read them.
	 */
	@BeforeEach
	void allOn() {
		for (String key : new String[] { "trace_sql_param_enabled", "trace_redis_lettuce_key_param_enabled",
				"trace_redis_lettuce_key_enabled", "trace_redis_lettuce_param_enabled" }) {
			System.setProperty(key, "true");
		}
		for (String key : new String[] { "trace_redis_lettuce_key_count", "trace_redis_lettuce_key_max_count",
				"trace_redis_lettuce_param_count", "trace_redis_lettuce_param_max_count" }) {
			System.clearProperty(key);
		}
		ConfObserver.run();
	}

	static void announce(String key, Object value) {
		System.setProperty(key, String.valueOf(value));
		ConfObserver.run();
	}

	/**
	 * end runs in finally so that a failing command does not leave the context bound to the thread
	 * for later tests. The returned list is the context's own, so any later step would show in it.
	 */
	static List<Step> traced(Runnable commands) {
		TraceContext ctx = TraceContextManager.start();
		try {
			commands.run();
		} finally {
			TraceContextManager.end();
		}
		return ctx.steps;
	}

	static void assertStep(Step step, String sql, String param) {
		// The node label must start with the seed URI and an opening bracket and must carry
		// MYSELF; the label is also the failure message.
		assertTrue(step.label.startsWith(NODE) && step.label.contains("MYSELF"), step.label);
		assertEquals(sql, step.sql);
		assertEquals(param, step.param);
		assertNull(step.error);
	}

	@Test
	void keyedCommandsInATransactionAreRecordedWithTheirNode() {
		announce("trace_sql_param_enabled", false);
		List<Step> steps = traced(() -> {
			redis.set("k1", "v1");
			redis.get("k1");
		});
		assertEquals(2, steps.size());
		assertStep(steps.get(0), "SET", null);
		assertStep(steps.get(1), "GET", null);

		// The context is unbound by now, so this SET records nothing and the live list stays at
		// two.
		redis.set("k1", "v2");
		assertEquals(2, steps.size(), "nothing is recorded outside the transaction");
	}

	@Test
	void readPathLabelsTheNodeToo() {
		announce("trace_sql_param_enabled", false);
		// A client of its own keeps ReadFrom.ANY off the shared connections. The untraced get
		// opens the read-path connection first, as connect() does for the others.
		RedisClusterClient readClient = RedisClusterClient.create("redis://127.0.0.1:7000");
		try {
			StatefulRedisClusterConnection<String, String> connection = readClient.connect();
			connection.setReadFrom(ReadFrom.ANY);
			connection.sync().get("k1");
			List<Step> steps = traced(() -> connection.sync().get("k1"));
			assertEquals(1, steps.size());
			assertStep(steps.get(0), "GET", null);
		} finally {
			readClient.shutdown();
		}
	}

	@Test
	void keysAndValuesFollowTheAnnouncedSettings() {
		// With every switch on, keys go into the command text and values into the param text, with
		// each value quoted and each item followed by a space.
		assertStep(traced(() -> redis.set("k1", "v1")).get(0), "SET k1 ", "\"v1\" ");
		announce("trace_redis_lettuce_key_param_enabled", false);
		assertStep(traced(() -> redis.set("k1", "v1")).get(0), "SET", null);
	}

	@Test
	void countsCutWhatIsRenderedUpToTheirMaxCount() {
		// key_count 5 is above key_max_count 3. The expected text keeps two of the three keys, and
		// param_count 3 keeps one of the three values. The shared {t} hash tag puts all keys in
		// one slot.
		announce("trace_redis_lettuce_key_count", 5);
		announce("trace_redis_lettuce_key_max_count", 3);
		announce("trace_redis_lettuce_param_count", 3);
		Map<String, String> values = new LinkedHashMap<>();
		values.put("{t}a", "1");
		values.put("{t}b", "2");
		values.put("{t}c", "3");
		assertStep(traced(() -> redis.mset(values)).get(0), "MSET {t}a {t}b ", "\"1\" ");
	}

	@Test
	void serializedValueShowsItsText() throws IOException {
		byte[] number = serialize(42);
		assertStep(traced(() -> bytes.set("s".getBytes(), number)).get(0), "SET s ", "\"42\" ");
	}

	@Test
	void serializedObjectOfAnotherClassIsNotBuiltButLoggedOnceAndTheCommandStillRecorded() throws IOException {
		byte[] thing = serialize(new Thing());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		List<Step> steps;
		try {
			steps = traced(() -> {
				bytes.set(thing, thing);
				bytes.set(thing, thing);
			});
		} finally {
			System.setErr(err);
		}
		// The class is refused with InvalidClassException, so built stays 0. The second step still
		// records SET with no key or value, and the log marker appears once for the two commands.
		assertEquals(0, Thing.built);
		assertEquals(2, steps.size());
		assertStep(steps.get(1), "SET ", "");
		String logged = log.toString();
		assertTrue(logged.contains("lettuce-6.2 key java.io.InvalidClassException"), logged);
		assertEquals(logged.indexOf("[valvadex]"), logged.lastIndexOf("[valvadex]"), logged);
	}

	static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream flushes its buffered data before toByteArray reads the bytes.
		try (ObjectOutputStream stream = new ObjectOutputStream(out)) {
			stream.writeObject(object);
		}
		return out.toByteArray();
	}
}
