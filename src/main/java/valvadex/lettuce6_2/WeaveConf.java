/*
 * Holds the static settings that limit how much Redis key and value text the Lettuce tracing
 * records, plus the helpers CommandArgs uses to trim that text, log conversion errors and open a
 * class-filtered ObjectInputStream. The static block loads the settings when the class initializes
 * and gives ConfObserver a callback that reruns config. Because of that callback, the public
 * fields can change while in use, and callers read them directly each time.
 */
package valvadex.lettuce6_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    public static String weaving_plugin_title = "weaving@lettuce-6.2";

    public static boolean trace_redis_param_enabled = false;
    public static int trace_redis_param_length = 80;

    public static int trace_redis_lettuce_key_count = 5;
    public static int trace_redis_lettuce_key_max_count = 10;
    public static boolean trace_redis_lettuce_key_enabled = false;
    public static int trace_redis_lettuce_param_count = 5;
    public static int trace_redis_lettuce_param_max_count = 10;
    public static boolean trace_redis_lettuce_param_enabled = false;
    public static boolean trace_redis_lettuce_key_param_enabled = true;

    private static int argsErrCnt = 30;

    // Java-serialized keys and values are read only when they hold these classes; any other class
    // is refused before an object of it is built.
    private static final List<String> serializedClasses = Arrays.asList("java.lang.Number",
            "java.lang.Boolean", "java.lang.Character", "java.lang.Byte", "java.lang.Short",
            "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double");

    static {
        // Runs after the field initializers above, so for every field config sets, the initial
        // value is replaced by the configured value or its default before callers read it.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        // The count is capped by the max setting: a count of 8 with a max of 10 stays 8, while a
        // count of 20 becomes 10.
        trace_redis_lettuce_key_count = Math.min(conf.getInt("trace_redis_lettuce_key_count", 5, 1), conf.getInt("trace_redis_lettuce_key_max_count", 10));
        trace_redis_lettuce_key_enabled = conf.getBoolean("trace_redis_lettuce_key_enabled", false);

        trace_redis_lettuce_param_count = Math.min(conf.getInt("trace_redis_lettuce_param_count", 5, 1), conf.getInt("trace_redis_lettuce_param_max_count", 10));
        trace_redis_lettuce_param_enabled = conf.getBoolean("trace_redis_lettuce_param_enabled", false);
        trace_redis_param_length = conf.getInt("trace_redis_param_length", 80);

        trace_redis_lettuce_key_param_enabled = conf.getBoolean("trace_redis_lettuce_key_param_enabled", false);
    }

    /**
     * Logs only when Logger.checkOk allows it; argsErrCnt counts down with each logged error and
     * stops at zero.
     */
    public static void logLettuceException(String type, Throwable t) {
        if (Logger.checkOk("lettuce-6.2", 10) == true) {
            if (argsErrCnt > 0) {
                argsErrCnt--;
            }
            Logger.println("lettuce-6.2 " + type, t);
        }
    }

    /**
     * Cuts text to at most trace_redis_param_length characters. Text ending in a quote also loses
     * its first character and the last kept one: "abc" with a limit of 80 gives abc, and a lone
     * quote gives an empty string.
     */
    public static String cutRedisParam(String param) {
        int length = Math.min(param.length(), trace_redis_param_length);
        if (param.endsWith("\"")) {
            param = param.substring(1, Math.max(1, length-1));
        } else {
            param = param.substring(0, length);
        }
        return param;
    }

    public static ObjectInputStream newObjectInputStream(byte[] bytes) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            // Superclass descriptors are resolved through this method too, which is why
            // java.lang.Number is listed: reading an Integer needs both Integer and Number to
            // pass.
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!serializedClasses.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not read for tracing");
                }
                return super.resolveClass(desc);
            }
        };
    }
}
