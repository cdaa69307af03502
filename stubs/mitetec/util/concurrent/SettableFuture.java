// Stand-in for the platform's mitetec.util.concurrent.SettableFuture: a Future completed by set().
package mitetec.util.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableFuture<V> implements Future<V> {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private V mValue;
    private Throwable mException;

    public boolean set(V value) {
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            mValue = value;
            mDone.countDown();
        }
        return true;
    }

    public boolean setException(Throwable exception) {
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            mException = exception;
            mDone.countDown();
        }
        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return mDone.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        mDone.await();
        return result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private synchronized V result() throws ExecutionException {
        if (mException != null) {
            throw new ExecutionException(mException);
        }
        return mValue;
    }
}
