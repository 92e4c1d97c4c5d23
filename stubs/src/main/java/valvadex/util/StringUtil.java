// Stand-in for the valvadex agent, which is not served: its string helper.
package valvadex.util;

public class StringUtil {
	/** The text before the first delimiter, or all of it when there is none. */
	public static String cutOut(String text, String delimiter) {
		int at = text.indexOf(delimiter);
		return at < 0 ? text : text.substring(0, at);
	}
}
