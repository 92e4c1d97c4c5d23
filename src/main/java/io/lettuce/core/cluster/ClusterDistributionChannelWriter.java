/*
 * Records a trace entry for each Redis cluster command. doWrite stores the calling thread's
 * TraceContext on the ClusterCommand, and getCommandToSend copies it onto any replacement command.
 * writeCommand then reads the context back from the command, times the write, and reports the
 * node, command type and optional arguments through TxSql.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce6_2.WeaveConf;

@Weaving
class ClusterDistributionChannelWriter {
//	START 1. 명령어 보낼때의 TraceContext 받아오기
	private <K, V, T> RedisCommand<K, V, T> doWrite(RedisCommand<K, V, T> command) {
		// Only ClusterCommand carries _ctx_. Capturing the context here lets writeCommand read it
		// from the command instead of the thread.
		if(command instanceof ClusterCommand) {
			((ClusterCommand) command)._ctx_ = TraceContextManager.getLocalContext();
		}
		return OriginMethod.call();
	}
//	END 1. 명령어 보낼때의 TraceContext 받아오기
	
//	START 2. 새로 만들어진 ClusterCommand에 TraceContext 넣기
	private <K, V, T> ClusterCommand<K, V, T> getCommandToSend(RedisCommand<K, V, T> command) {
		ClusterCommand<K, V, T> commandToSend = OriginMethod.call();
		// If a different ClusterCommand is returned, it lacks the context set in doWrite, so it is
		// set here. If the same object comes back, the field is already filled.
		if(commandToSend != command) {
			commandToSend._ctx_ = TraceContextManager.getLocalContext();
		}
		return commandToSend;
	}
//	END 2. 새로 만들어진 ClusterCommand에 TraceContext 넣기

	static int argsErrCnt = 30;

//	START 3. TraceSQL
	private static <K, V> void writeCommand(RedisCommand<K, V, ?> command, boolean cancelled, StatefulRedisConnection<K, V> connection, Throwable ex) {
		TraceContext ctx = null;
		
		if (command instanceof ClusterCommand) {
			ctx = ((ClusterCommand<K, V, ?>)command)._ctx_;
		}
		
		// Start time in milliseconds from nanoTime, and the elapsed time below is the difference
		// cast to int.
		long time = System.nanoTime() / 1000000L;
		try{
			OriginMethod.call();
		} catch(Exception e) {
			ex = e;
			command.completeExceptionally(e);
		} finally {
			try{
				// Without a captured context, nothing is traced.
				if(ctx != null) {
					int elapsed = (int) ((System.nanoTime() / 1000000L) - time);
					StringBuilder sb = new StringBuilder();
					// The node text comes from weaveClusterNode, set when the pooled connection
					// future completed. If it is absent, the node string stays empty.
					if(connection instanceof StatefulRedisConnectionImpl){
						RedisClusterNode redisClusterNode = ((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode;
						if(redisClusterNode != null) {
							sb.append(redisClusterNode.getUri().toURI())
									.append(" ")
									.append(redisClusterNode.getFlags());
						}
					}

					if(command != null) {
						String sqlParam = null;
						String sql = command.getType().toString();
						// Arguments are read only if the global param switch and the key-param
						// switch are both on. The key flag folds them into the sql text, and the
						// param flag builds a separate sqlParam.
						if (ConfTrace.trace_sql_param_enabled && command.getArgs() != null) {
							try {
								CommandArgs<K, V> args = command.getArgs();
								if (WeaveConf.trace_redis_lettuce_key_param_enabled) {
									if (WeaveConf.trace_redis_lettuce_key_enabled) {
										sql = args.argsToSqlString(args.getWeaveSingularArguments(), " ", sql);
									}
									if (WeaveConf.trace_redis_lettuce_param_enabled) {
										sqlParam = args.argsToParamString(args.getWeaveSingularArguments(), " ");
									}
								}
							} catch(Throwable t) {
								WeaveConf.logLettuceException("args", t);
							}
						}
						TxSql.sql(ctx, sb.toString(), sql, sqlParam, elapsed, ex);
					}
					ctx.sql = null;
				}
			}catch(Throwable ignored) {}
		}
	}
//	END 3. TraceSQL
}
