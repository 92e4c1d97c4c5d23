// Stand-in for the valvadex agent, which is not served: its settings are the Java system properties.
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(System.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The setting, or def, and never less than min. */
	public int getInt(String key, int def, int min) {
		return Math.max(getInt(key, def), min);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = System.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
