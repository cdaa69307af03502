// Stand-in for the platform's mitetec.os.InterfaceProxy: serialises calls to an implementation onto the
// Looper of the thread that created the proxy (in-process replacement for a binder proxy).
package mitetec.os;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mitetec.util.Log;
import mitetec.util.concurrent.SettableFuture;

public abstract class InterfaceProxy<T> implements IInterface<T> {
    private static final String LOG_TAG = "InterfaceProxy";

    private static final long SYNC_CALL_TIMEOUT = 30000L;

    /**
     * One call to the implementation, run on the proxy's Looper.
     */
    public static abstract class ProxyMsg<R> {

        protected SettableFuture<R> mFuture = new SettableFuture<>();

        public ProxyMsg() {
        }

        public ProxyMsg(InterfaceProxy<?> proxy) {
        }

        public abstract R callImplementation();
    }

    protected final T mImplementation;

    private final String mDescriptor;

    private final Handler mHandler;

    private final Binder mBinder = new Binder();

    @SuppressWarnings("unchecked")
    protected InterfaceProxy(IInterface<?> implementation, String descriptor) {
        mImplementation = (T) implementation;
        mDescriptor = descriptor;
        mHandler = new Handler();
        mBinder.attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getImplementation() {
        if (mImplementation instanceof IInterface) {
            return (T) ((IInterface<?>) mImplementation).getImplementation();
        }
        return mImplementation;
    }

    protected void callInterfaceImpl(ProxyMsg<?> msg) {
        callInterfaceImpl(msg, true);
    }

    /**
     * Posts the call and returns at once; trace logs the call at verbose level.
     */
    protected void callInterfaceImpl(final ProxyMsg<?> msg, boolean trace) {
        if (trace) {
            Log.v(LOG_TAG, "call " + getName() + " on " + mHandler.getLooper());
        }
        post(() -> {
            try {
                msg.callImplementation();
            } catch (RuntimeException ex) {
                Log.e(LOG_TAG, "Exception in asynchronous call to " + getName(), ex);
            }
        });
    }

    /**
     * Runs the call on the proxy's Looper and waits for its result; calls directly when already there.
     */
    protected <R> R callInterfaceImplSync(ProxyMsg<?> msg, String method) {
        @SuppressWarnings("unchecked")
        final ProxyMsg<R> call = (ProxyMsg<R>) msg;
        if (Looper.myLooper() == mHandler.getLooper()) {
            return call.callImplementation();
        }
        post(() -> {
            try {
                call.mFuture.set(call.callImplementation());
            } catch (RuntimeException | Error ex) {
                call.mFuture.setException(ex);
            }
        });
        return waitForResult(call.mFuture, SYNC_CALL_TIMEOUT, method);
    }

    /**
     * Posts the call, then waits until the implementation completes msg.mFuture; null on timeout.
     */
    protected <R> R callInterfaceImplSyncFutureSetByImpl(ProxyMsg<?> msg, long timeoutMs, String method) {
        @SuppressWarnings("unchecked")
        final ProxyMsg<R> call = (ProxyMsg<R>) msg;
        post(() -> {
            try {
                call.callImplementation();
            } catch (RuntimeException | Error ex) {
                call.mFuture.setException(ex);
            }
        });
        try {
            return waitForResult(call.mFuture, timeoutMs, method);
        } catch (InterfaceBinderException ex) {
            if (ex.getCause() instanceof TimeoutException) {
                Log.w(LOG_TAG, ex.getMessage());
                return null;
            }
            throw ex;
        }
    }

    private void post(Runnable call) {
        if (!mHandler.post(call)) {
            throw new RemoteException(getName() + ": target Looper has quit");
        }
    }

    private <R> R waitForResult(SettableFuture<R> future, long timeoutMs, String method) {
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw (Error) cause;
        } catch (TimeoutException ex) {
            throw new InterfaceBinderException(getName() + "." + method + " timed out after " + timeoutMs + " ms", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterfaceBinderException(getName() + "." + method + " interrupted", ex);
        }
    }

    private String getName() {
        return (mDescriptor != null) ? mDescriptor : getClass().getName();
    }
}
