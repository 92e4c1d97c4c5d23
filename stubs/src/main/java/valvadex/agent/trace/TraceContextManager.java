// Stand-in for the valvadex agent, which is not served: the transaction bound to each thread.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	/** The context bound to the calling thread, or null. */
	public static TraceContext getLocalContext() {
		return local.get();
	}

	/** What the agent does when a transaction starts: binds a new context to the calling thread. */
	public static TraceContext start() {
		TraceContext ctx = new TraceContext();
		local.set(ctx);
		return ctx;
	}

	/** What the agent does when a transaction ends: unbinds the context. */
	public static void end() {
		local.remove();
	}
}
