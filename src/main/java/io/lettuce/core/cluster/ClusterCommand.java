package io.lettuce.core.cluster;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

/**
 * Adds the trace context of the caller that wrote the command, read when it is sent.
 */
@Weaving
class ClusterCommand<K, V, T> {
	TraceContext _ctx_;
}
