// Stand-in for the valvadex agent, which is not served: those told when the settings change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

	public static void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	/** What the agent does when the settings change: tells every observer. */
	public static void run() {
		for (Runnable observer : observers.values()) {
			observer.run();
		}
	}
}
