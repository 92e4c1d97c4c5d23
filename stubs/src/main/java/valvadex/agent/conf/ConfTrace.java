// Stand-in for the valvadex agent, which is not served: the agent's own trace settings.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static boolean trace_sql_param_enabled;

	static {
		config();
		ConfObserver.add("trace", new Runnable() {
			public void run() {
				config();
			}
		});
	}

	static void config() {
		trace_sql_param_enabled = Configure.getInstance().getBoolean("trace_sql_param_enabled", false);
	}
}
