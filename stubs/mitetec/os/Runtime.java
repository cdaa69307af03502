// Stand-in for the platform's mitetec.os.Runtime: exit requests are delivered to the registered shutdown
// message (arg1 = exit code, arg2 = delay in ms, obj = reason).
package mitetec.os;

import mitetec.util.Log;

public final class Runtime {
    private static final String LOG_TAG = "Runtime";

    private static final Runtime sRuntime = new Runtime();

    private Message mShutdownHook;

    private Runtime() {
    }

    public static Runtime getRuntime() {
        return sRuntime;
    }

    public synchronized void addShutdownHook(Message msg) {
        mShutdownHook = msg;
    }

    public void exit(int code) {
        exit(code, null, 0);
    }

    public void exit(int code, String reason) {
        exit(code, reason, 0);
    }

    /**
     * Delivers a copy of the shutdown message; without one the process exits at once.
     */
    public void exit(int code, String reason, int delay) {
        Log.i(LOG_TAG, "exit(" + code + ", " + reason + ", " + delay + ")");
        Message hook;
        synchronized (this) {
            hook = mShutdownHook;
        }
        if (hook == null) {
            System.exit(code);
            return;
        }
        Message msg = hook.mTarget.obtainMessage(hook.what, reason);
        msg.arg1 = code;
        msg.arg2 = delay;
        msg.sendToTarget();
    }
}
