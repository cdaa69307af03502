package coreservices.pubsub;

import mitetec.os.Looper;

/**
 * A listener for channel messages. {@link Messenger} subscribes it from the Looper of the thread
 * that created it, so its messages arrive on that Looper.
 */
public abstract class MessageListener implements IMessageListener {

    private final Looper mLooper = Looper.myLooper();

    public MessageListener() {
    }

    Looper getLooper() {
        return mLooper;
    }
}
