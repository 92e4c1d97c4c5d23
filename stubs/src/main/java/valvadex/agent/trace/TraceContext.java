// Stand-in for the valvadex agent, which is not served: one traced transaction.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceContext {
	/** The step in progress. */
	public Step sql;
	/** The steps recorded in this transaction. */
	public final List<Step> steps = new CopyOnWriteArrayList<Step>();

	public static class Step {
		public final String label;
		public final String sql;
		public final String param;
		public final int elapsed;
		public final Throwable error;

		public Step(String label, String sql, String param, int elapsed, Throwable error) {
			this.label = label;
			this.sql = sql;
			this.param = param;
			this.elapsed = elapsed;
			this.error = error;
		}

		@Override
		public String toString() {
			return "sql " + label + " | " + sql + " | " + param + " | " + elapsed + " ms" + (error == null ? "" : " | " + error);
		}
	}
}
