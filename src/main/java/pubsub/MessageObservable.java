package pubsub;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Couples a publication id with the observer that gets the publication's report.
 */
public class MessageObservable {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int mId;
    private final MessageObserver mObserver;

    public MessageObservable(MessageObserver observer) {
        this(sNextId.getAndIncrement(), observer);
    }

    public MessageObservable(int id, MessageObserver observer) {
        mId = id;
        mObserver = observer;
    }

    public int getId() {
        return mId;
    }

    public MessageObserver getObserver() {
        return mObserver;
    }
}
