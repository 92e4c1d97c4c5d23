// Stand-in for the valvadex agent, which is not served: the weaver replaces each call of call()
// with a call of the application's original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	/**
	 * Runs the original method with the replacing method's parameters and gives back its result
	 * (null for a void method). Only works once woven.
	 */
	public static <T> T call() {
		throw new IllegalStateException("OriginMethod.call() runs only in a woven method");
	}
}
