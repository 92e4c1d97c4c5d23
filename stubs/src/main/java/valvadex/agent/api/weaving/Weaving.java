// Stand-in for the valvadex agent, which is not served: marks a class that the agent merges into
// the application class of the same name. Kept in the class file only, as the weaver reads it there.
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Weaving {
}
