package valvadex.lettuce6_2;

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

    static {
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        trace_redis_lettuce_key_count = Math.min(conf.getInt("trace_redis_lettuce_key_count", 5, 1), conf.getInt("trace_redis_lettuce_key_max_count", 10));
        trace_redis_lettuce_key_enabled = conf.getBoolean("trace_redis_lettuce_key_enabled", false);

        trace_redis_lettuce_param_count = Math.min(conf.getInt("trace_redis_lettuce_param_count", 5, 1), conf.getInt("trace_redis_lettuce_param_max_count", 10));
        trace_redis_lettuce_param_enabled = conf.getBoolean("trace_redis_lettuce_param_enabled", false);
        trace_redis_param_length = conf.getInt("trace_redis_param_length", 80);

        trace_redis_lettuce_key_param_enabled = conf.getBoolean("trace_redis_lettuce_key_param_enabled", false);
    }

    public static void logLettuceException(String type, Throwable t) {
        if (Logger.checkOk("lettuce-6.2", 10) == true) {
            if (argsErrCnt > 0) {
                argsErrCnt--;
            }
            Logger.println("lettuce-6.2 " + type, t);
        }
    }

    public static String cutRedisParam(String param) {
        int length = Math.min(param.length(), trace_redis_param_length);
        if (param.endsWith("\"")) {
            param = param.substring(1, length-1);
        }
        return param;
    }
}
