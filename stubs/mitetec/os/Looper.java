// Stand-in for the platform's mitetec.os.Looper: runs the message queue of one thread, ordered by due time.
package mitetec.os;

public final class Looper {
    private static final ThreadLocal<Looper> sThreadLocal = new ThreadLocal<>();

    private static Looper sFallbackLooper;

    private final Thread mThread;

    // Head of the queue, sorted by mWhen; messages due at the same time keep their order.
    private Message mMessages;

    private boolean mQuitting;

    private Looper() {
        mThread = Thread.currentThread();
    }

    public static void prepare() {
        if (sThreadLocal.get() != null) {
            throw new RuntimeException("Only one Looper may be created per thread");
        }
        sThreadLocal.set(new Looper());
    }

    public static Looper myLooper() {
        return sThreadLocal.get();
    }

    /**
     * Runs the queue of this thread until quit() is called.
     */
    public static void loop() {
        final Looper me = myLooper();
        if (me == null) {
            throw new RuntimeException("No Looper; Looper.prepare() wasn't called on this thread.");
        }
        while (true) {
            Message msg = me.next();
            if (msg == null) {
                return;
            }
            msg.mTarget.dispatchMessage(msg);
        }
    }

    public void quit() {
        synchronized (this) {
            mQuitting = true;
            mMessages = null;
            notifyAll();
        }
    }

    /**
     * The Looper used by Handlers and proxies created on a thread that has none.
     */
    static synchronized Looper getFallbackLooper() {
        if (sFallbackLooper == null) {
            HandlerThread thread = new HandlerThread("FallbackLooper");
            thread.setDaemon(true);
            thread.start();
            sFallbackLooper = thread.getLooper();
        }
        return sFallbackLooper;
    }

    synchronized boolean enqueueMessage(Message msg, long when) {
        if (mQuitting) {
            return false;
        }
        msg.mWhen = when;
        if (mMessages == null || when < mMessages.mWhen) {
            msg.mNext = mMessages;
            mMessages = msg;
        } else {
            Message prev = mMessages;
            while (prev.mNext != null && prev.mNext.mWhen <= when) {
                prev = prev.mNext;
            }
            msg.mNext = prev.mNext;
            prev.mNext = msg;
        }
        notifyAll();
        return true;
    }

    synchronized void removeMessages(Handler target, Runnable callback, Integer what) {
        Message prev = null;
        Message msg = mMessages;
        while (msg != null) {
            Message next = msg.mNext;
            boolean match = msg.mTarget == target
                    && (callback == null || msg.mCallback == callback)
                    && (what == null || (msg.mCallback == null && msg.what == what));
            if (match) {
                if (prev == null) {
                    mMessages = next;
                } else {
                    prev.mNext = next;
                }
                msg.mNext = null;
            } else {
                prev = msg;
            }
            msg = next;
        }
    }

    synchronized boolean hasMessages(Handler target, Runnable callback) {
        for (Message msg = mMessages; msg != null; msg = msg.mNext) {
            if (msg.mTarget == target && msg.mCallback == callback) {
                return true;
            }
        }
        return false;
    }

    private synchronized Message next() {
        while (true) {
            if (mQuitting) {
                return null;
            }
            if (mMessages != null) {
                long wait = mMessages.mWhen - SystemClock.uptimeMillis();
                if (wait <= 0) {
                    Message msg = mMessages;
                    mMessages = msg.mNext;
                    msg.mNext = null;
                    return msg;
                }
                waitUninterruptibly(wait);
            } else {
                waitUninterruptibly(0);
            }
        }
    }

    private void waitUninterruptibly(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            // a Looper only stops through quit()
        }
    }

    @Override
    public String toString() {
        return "Looper (" + mThread.getName() + ")";
    }
}
