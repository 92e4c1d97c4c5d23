// Stand-in for the valvadex agent, which is not served: records an SQL step on a transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxSql {
	/** Records one step on ctx and prints it. */
	public static void sql(TraceContext ctx, String label, String sql, String param, int elapsed, Throwable error) {
		ctx.sql = new TraceContext.Step(label, sql, param, elapsed, error);
		ctx.steps.add(ctx.sql);
		System.out.println("[valvadex] " + ctx.sql);
	}
}
