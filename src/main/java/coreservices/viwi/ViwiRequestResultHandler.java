/*
 * Hands one request result from a producer thread to a waiting consumer: get blocks on this
 * object's monitor until set stores a value and calls notify, or until the timeout expires.
 */
package coreservices.viwi;

import java.util.concurrent.atomic.AtomicBoolean;

import mitetec.util.Log;

public class ViwiRequestResultHandler {


    private final String LOG_TAG = ViwiRequestResultHandler.class.getSimpleName();


    private Object mResult;
    private final int mHandlerId;
    private int mResultId = 0;
    private final AtomicBoolean mResultAvailable = new AtomicBoolean(false);

    public ViwiRequestResultHandler(){
        mHandlerId =  this.hashCode();
    }

    /**
     * Waits only if no result has arrived yet; after a timeout or interrupt it returns whatever
     * mResult holds, which is null if set never ran.
     */
    public synchronized Object get(Long timeOutSec) {

        if(!mResultAvailable.get()) {

            Log.d(LOG_TAG, "HandlerId: " + mHandlerId + " ; Waiting for result entered");

            try {
                wait(timeOutSec * 1000);
            } catch (InterruptedException ex) {
                Log.e(LOG_TAG, "InterruptedException", ex);
            }
        }

        Log.d(LOG_TAG, "HandlerId: " + mHandlerId + " ; Result picked up with ResultId " + mResultId);
        return mResult;
    }

    /**
     * mResultAvailable is never cleared, so after the first set every later get returns
     * immediately with the latest value.
     */
    public synchronized void set(Object requestResult) {
        mResultId++;
        Log.d(LOG_TAG, "HandlerId: " + mHandlerId + " ; Set result with ResultId " + mResultId);
        mResult = requestResult;
        mResultAvailable.set(true);
        notify();
    }

}
