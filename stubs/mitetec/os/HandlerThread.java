// Stand-in for the platform's mitetec.os.HandlerThread: a thread that runs its own Looper.
package mitetec.os;

public class HandlerThread extends Thread {

    private Looper mLooper;

    public HandlerThread() {
        super("HandlerThread");
    }

    public HandlerThread(String name) {
        super(name);
    }

    public HandlerThread(ThreadGroup group, String name) {
        super(group, name);
    }

    /**
     * Called on this thread once its Looper exists, before the loop starts.
     */
    protected void onLooperPrepared() {
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        onLooperPrepared();
        Looper.loop();
    }

    /**
     * Waits until the thread has prepared its Looper; null if the thread was not started.
     */
    public Looper getLooper() {
        if (!isAlive()) {
            return null;
        }
        boolean interrupted = false;
        synchronized (this) {
            while (isAlive() && mLooper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mLooper;
    }

    public boolean quit() {
        Looper looper = getLooper();
        if (looper != null) {
            looper.quit();
            return true;
        }
        return false;
    }
}
