package coreservices.util;

/**
 * Logging back end of the core services' utility code; the implementation is installed once at start-up
 * with {@link #setLogger(Logger)}.
 */
public abstract class Logger {
    private static Logger sLogger;

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public abstract void error(String tag, String msg, Throwable tr);

    public abstract void warn(String tag, String msg);

    public abstract void debug(String tag, String msg);

    public abstract boolean isDebug();
}
