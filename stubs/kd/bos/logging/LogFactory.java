// Stand-in for the host platform: hands out loggers.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
