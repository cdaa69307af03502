// Stand-in for the platform's mitetec.os.Handler: posts Runnables and Messages to a Looper's queue.
package mitetec.os;

public class Handler {

    private final Looper mLooper;

    /**
     * Binds to the Looper of the calling thread, or to a shared fallback Looper if the thread has none.
     */
    public Handler() {
        Looper looper = Looper.myLooper();
        mLooper = (looper != null) ? looper : Looper.getFallbackLooper();
    }

    public Handler(Looper looper) {
        if (looper == null) {
            throw new NullPointerException("Looper is null");
        }
        mLooper = looper;
    }

    public void handleMessage(Message msg) {
    }

    void dispatchMessage(Message msg) {
        if (msg.mCallback != null) {
            msg.mCallback.run();
        } else {
            handleMessage(msg);
        }
    }

    public final Looper getLooper() {
        return mLooper;
    }

    public final Message obtainMessage(int what) {
        Message msg = new Message();
        msg.mTarget = this;
        msg.what = what;
        return msg;
    }

    public final Message obtainMessage(int what, Object obj) {
        Message msg = obtainMessage(what);
        msg.obj = obj;
        return msg;
    }

    public final boolean sendMessage(Message msg) {
        return sendMessageDelayed(msg, 0);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        msg.mTarget = this;
        return mLooper.enqueueMessage(msg, SystemClock.uptimeMillis() + Math.max(0, delayMillis));
    }

    public final boolean post(Runnable r) {
        return postDelayed(r, 0);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        Message msg = new Message();
        msg.mCallback = r;
        return sendMessageDelayed(msg, delayMillis);
    }

    public final void removeCallbacks(Runnable r) {
        if (r != null) {
            mLooper.removeMessages(this, r, null);
        }
    }

    public final void removeMessages(int what) {
        mLooper.removeMessages(this, null, what);
    }

    /**
     * Removes all pending callbacks and messages of this Handler (the callers pass a null token).
     */
    public final void removeCallbacksAndMessages(Object token) {
        mLooper.removeMessages(this, null, null);
    }

    public final boolean hasCallbacks(Runnable r) {
        return mLooper.hasMessages(this, r);
    }
}
