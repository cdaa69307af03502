/*
 * Passes the error, warning and debug calls of Logger to the platform Log class; setLogger
 * installs a new instance as the Logger in use.
 */
package coreservices.util;

import mitetec.util.Log;

public class InterfaceLoggerImpl extends Logger {
    public static void setLogger() {
        Logger.setLogger(new InterfaceLoggerImpl());
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public boolean isDebug() {
        return Log.isDebug();
    }
}
