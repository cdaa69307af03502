/*
 * Bridges Java to a native message and timer library through JNI. Loading the class loads the
 * library, keeps a bare instance for getNativeLib, runs native init and registers a shutdown hook
 * that calls the native close. Each instance built with mailbox numbers connects them natively and
 * owns an input stream, an output stream and a reader thread. The thread fills a queue that
 * readChannel drains, so start must be called before any read can return.
 */
package coreservices.vehicle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mitetec.util.Log;

public class OSALIPC {

    private static final String LOG_TAG = OSALIPC.class.getName();

    private static OSALIPC sNativeLib;

    private final BlockingQueue mQueue;
    private int mId;
    private int mSenderId;
    private int mOptionalVal1;
    private int mOptionalVal2;
    private int mOptionalVal3;
    private int mMailboxId;
    private final OSALInputStream mInputStream;
    private final OSALOutputStream mOutputStream;
    private final Thread mReaderThread;

    static {
        // Any failure here, including a missing library, is only logged, and sNativeLib then stays
        // null.
        try {
            System.loadLibrary("joi");
            sNativeLib = new OSALIPC();
            init();

            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override public void run() {
                    OSALIPC.close();
                }
            });
        } catch (Throwable ex) {
            Log.i(LOG_TAG, "Native Library JOI not available");
        }
    }

    private static native void init();

    /** Cleanup method to be called by a shutdown hook. */
    public static native void close();

    /**
     * Builds the instance kept by getNativeLib, which has no queue, streams or reader thread.
     */
    private OSALIPC() {
        mQueue = null;
        mInputStream = null;
        mOutputStream = null;
        mReaderThread = null;
    }

    /**
     * Returns the instance created when the native library was loaded.
     *
     * @return OSALIPC Instance
     */
    public static OSALIPC getNativeLib() {
        return sNativeLib;
    }

    public OSALIPC(int mbxReceiver, int mbxSender) {
        mQueue = new LinkedBlockingQueue();
        connectToMailboxes(mbxReceiver, mbxSender);
        mInputStream = new OSALInputStream(this);
        mOutputStream = new OSALOutputStream(this);
        // The reader thread puts into the same queue that readChannel takes from.
        mReaderThread = new OSALMessageReaderThread(mQueue, this);
    }

    public InputStream getInputStream() throws IOException {
        return mInputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        return mOutputStream;
    }

    public native void publish(int aChannelId, int aMessageId, byte[] aData);

    public native void publishWithOption(int aChannelId, int aMessageId, byte[] aData, int optionalVal1, int optionalVal2, int optionalVal3);

    private native void connectToMailboxes(int mbxReceiver, int mbxSender);

    protected native byte[] nativeReadChannel();

    public native long osTimerCreate();

    public native boolean osTimerStart(long handle, int expirationMillis, Runnable action, boolean isPeriodic);

    public native boolean osTimerStop(long handle);

    public native boolean osTimerDestroy(long handle);

    public native long osTimeNow();

    public native boolean setTimedWakeLock();

    /**
     * The id and sender id are read by the reader thread right after each native read to tag the
     * queued message.
     */
    protected int getId() {
        return mId;
    }

    protected int getSenderId() {
        return mSenderId;
    }

    protected int getOptionalVal1() {
        return mOptionalVal1;
    }

    protected int getOptionalVal2() {
        return mOptionalVal2;
    }

    protected int getOptionalVal3() {
        return mOptionalVal3;
    }

    protected int getMailboxId() {
        return mMailboxId;
    }

    /**
     * Blocks until the reader thread has queued a message.
     */
    OSALMessage readChannel() throws InterruptedException {
        return (OSALMessage) mQueue.take();
    }

    /**
     * Ends the reader loop when the thread next checks its interrupt flag or when a blocked put is
     * interrupted.
     */
    public void stop() {
        mReaderThread.interrupt();
    }

    public void start() {
        mReaderThread.start();
    }
}
