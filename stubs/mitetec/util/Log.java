// Stand-in for the platform's mitetec.util.Log: writes "<time> <level>/<tag>: <message>" to stdout and,
// once the logging.Logger service runs, to its log file. Levels: 0 verbose ... 4 error, 5 assert.
package mitetec.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import mitetec.util.logging.Logger;

public final class Log {

    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int ASSERT = 5;

    private static final String LEVELS = "VDIWEA";

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");

    private static volatile int sPriority = DEBUG;
    private static volatile boolean sTimestamps = true;

    private Log() {
    }

    /**
     * Sets the lowest priority that is logged and whether lines start with a timestamp.
     */
    public static void setPriority(int priority, boolean timestamps) {
        sPriority = priority;
        sTimestamps = timestamps;
    }

    public static boolean isDebug() {
        return sPriority <= DEBUG;
    }

    public static void v(String tag, String msg) {
        println(VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        println(DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        println(INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        println(WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        println(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(ERROR, tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        println(ASSERT, tag, msg, null);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        println(ASSERT, tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        if (priority < sPriority) {
            return;
        }
        String line = format(LEVELS.charAt(priority), tag, msg);
        if (tr != null) {
            line += '\n' + getStackTraceString(tr);
        }
        System.out.println(line);
        Logger.write(Logger.BUFFER_MAIN, line);
    }

    static String format(char level, String tag, String msg) {
        String prefix = sTimestamps ? TIMESTAMP.format(LocalDateTime.now()) + " " : "";
        return prefix + level + "/" + tag + ": " + msg;
    }
}
