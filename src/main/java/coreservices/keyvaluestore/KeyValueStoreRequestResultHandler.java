/*
 * Passes one result map from the thread that calls set to the thread that calls get, using the
 * object's monitor with wait and notify. get blocks only while no result has been set, and at most
 * for its timeout in milliseconds.
 */
package coreservices.keyvaluestore;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import mitetec.util.Log;

/**
 * Class for collection the HTTP REST request result data in a synchroniuzed
 * fashion.
 *
 */
public class KeyValueStoreRequestResultHandler {

	private final String LOG_TAG = KeyValueStoreRequestResultHandler.class
			.getSimpleName();

	private final AtomicBoolean mResultAvailable = new AtomicBoolean(false);

	private Map<String, Object> postRequestBackendResult;

	/**
	 * If the wait times out or is interrupted, the current field is returned, which is null when
	 * set was never called; a timeout of 0 waits until notified. The flag is never cleared, so
	 * after one set every later get returns at once.
	 */
	public synchronized Map<String, Object> get(int timeout) {

		if (!mResultAvailable.get()) {
			try {
				wait(timeout);
			} catch (InterruptedException ex) {
				Log.e(LOG_TAG, "InterruptedException", ex);
			}
		}

		Log.d(LOG_TAG, "Request result picked up: " + postRequestBackendResult);
		return postRequestBackendResult;
	}

	public synchronized void set(Map<String, Object> resultKVSObjectMap) {
		this.postRequestBackendResult = resultKVSObjectMap;
		mResultAvailable.set(true);
		notify();
	}
}
