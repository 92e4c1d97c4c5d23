// The example application of the README: run under the stand-in agent with the plug-in, it opens a
// standalone connection and prints the URI the connection kept, then runs keyed commands through a
// cluster connection inside a transaction it binds, and prints the steps recorded.
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class Example {
	public static void main(String[] args) throws Exception {
		RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
		StatefulRedisConnection<String, String> connection = client.connect();
		RedisURI kept = (RedisURI) connection.getClass().getField("weaveRedisURI").get(connection);
		System.out.println("kept URI: redis://" + kept.getHost() + ":" + kept.getPort());
		connection.close();
		client.shutdown();

		RedisClusterClient clusterClient = RedisClusterClient.create("redis://127.0.0.1:7000");
		StatefulRedisClusterConnection<String, String> cluster = clusterClient.connect();
		TraceContext ctx = TraceContextManager.start();
		cluster.sync().set("greeting", "hello");
		cluster.sync().get("greeting");
		TraceContextManager.end();
		for (TraceContext.Step step : ctx.steps) {
			System.out.println("step: " + step);
		}
		cluster.close();
		clusterClient.shutdown();
	}
}
