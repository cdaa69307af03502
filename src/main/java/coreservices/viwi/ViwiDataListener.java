/*
 * Wraps a single IViwiDataListener and forwards data-change events to it, logging both hash codes
 * on creation so a WebSocket and its listener can be matched in logs.
 */
package coreservices.viwi;

import java.util.Map;

import mitetec.util.Log;

public class ViwiDataListener {

    private final String LOG_TAG = ViwiDataListener.class.getSimpleName();
    private IViwiDataListener mDataListeners = null;

    public ViwiDataListener(IViwiDataListener listener) {

        mDataListeners = listener;
        Log.d(LOG_TAG, "WebSocket (" + mDataListeners.hashCode() + " hashCode) create DataListener (" + hashCode() + " hashCode)");
    }

    /**
     * Always passes false as the fourth argument, and is synchronized so events arriving through
     * this wrapper reach the listener one at a time.
     */
    public synchronized void fireOnDataChangeEvent ( String eventURL, Map<String,String[]> parameterMap, Object oData){
        if(null != mDataListeners) {
            mDataListeners.onDataChange(eventURL, parameterMap, oData, false);
        } else {
            Log.w(LOG_TAG, "WebSocket (null) no DataListener with: " + hashCode() + " hashCode.");
        }
    }

}
