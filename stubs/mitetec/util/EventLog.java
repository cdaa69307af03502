// Stand-in for the platform's mitetec.util.EventLog: important events, written to stdout and, once the
// logging.Logger service runs, to its event log file.
package mitetec.util;

import mitetec.util.logging.Logger;

public final class EventLog {

    private EventLog() {
    }

    public static void i(String tag, String msg) {
        println('I', tag, msg);
    }

    public static void e(String tag, String msg) {
        println('E', tag, msg);
    }

    private static void println(char level, String tag, String msg) {
        String line = Log.format(level, tag, msg);
        System.out.println(line);
        Logger.write(Logger.BUFFER_EVENTS, line);
    }
}
