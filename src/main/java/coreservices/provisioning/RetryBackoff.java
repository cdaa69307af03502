/*
 * Schedules at most one pending retry on the given Handler. Backend retries take their delay, in
 * seconds, from the retry timing of the default queue in the cloud queue configuration, reusing
 * the last entry once the list is exhausted. Internal retries use a fixed 30-second delay for a
 * limited number of attempts. The absolute deadline is stored so that updateRetryTimings can
 * re-post the pending retry with only the time that remains.
 */
package coreservices.provisioning;

import coreservices.cloud.config.CloudPusherQueueConfig;
import coreservices.cloud.config.MessageQueueConfig;
import coreservices.cloud.config.jsonconverter.CloudPusherQueueConfigJsonConverter;
import coreservices.configuration.SystemConfigData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mitetec.os.Handler;
import mitetec.os.SystemClock;
import mitetec.util.Log;

public class RetryBackoff {

	private static final String LOG_TAG = "RetryBackoff [R&P]";
	private final Handler mHandler;
	/**
	 * Wrapper around the caller's runnable; while it is non-null a retry is pending.
	 */
	private Runnable mRetryBackoffRunnable = null;
	private int mCounterBackend = 0;
	private int mCounterInternal = 0;
    private MessageQueueConfig mMessageQueueConfig = null; 
	/**
	 * Deadline on the elapsedRealtime clock, used by updateRetryTimings.
	 */
	private long mNextRetryTime = 0;
	
	private static final int RNP_INTERNAL_RETRY_TIME = 30 * 1000; // delay 30 seconds
	private static final int RNP_INTERNAL_RETRY_MAX = 4; // internal retry maximum 
	private List<Integer> mRetryTiming = new ArrayList<Integer>();

    public RetryBackoff(Handler handler) {
        this.mHandler = handler;
        readRetryBackoffConfiguration();
    }
    
    boolean isRetryBackoffActive() {
    	return null != mRetryBackoffRunnable;
    }
    
    void startRetryBackend(Runnable r) {
    	// set retry time based on configuration entry
		long delay;
		// With timings [5, 10, 30], counts 0, 1 and 2 give 5000, 10000 and 30000 ms, and every
		// later count gives 30000 ms. This requires a non-empty timing list.
		if (mCounterBackend < mRetryTiming.size()) {
			delay = mRetryTiming.get(mCounterBackend) * 1000; 
		} else {
			delay = mRetryTiming.get(mRetryTiming.size() - 1) * 1000;
		}
		mCounterBackend++;
		Log.d(LOG_TAG, "startRetry: count - " + mCounterBackend);
		startRetry(r, delay);
    }
    
    void startRetryInternal(Runnable r) {
    	// set retry time statically
    	mCounterInternal++;
    	if (mCounterInternal < RNP_INTERNAL_RETRY_MAX) {
        	startRetry(r, RNP_INTERNAL_RETRY_TIME);
    	} else {
    		mCounterInternal = 0;
    	}
    }

    private void startRetry(final Runnable r, final long delayInMilliSec) {
		// A new retry replaces the pending one, so only the most recent runnable fires.
		if (null != mRetryBackoffRunnable) {
			mHandler.removeCallbacks(mRetryBackoffRunnable);
		}
		mRetryBackoffRunnable = () -> {
			// The field is cleared before r runs, so r sees no active retry and can schedule the
			// next one.
			mRetryBackoffRunnable = null;
			r.run();
		};
		Log.d(LOG_TAG, "startRetry: delay - " + delayInMilliSec / 1000 + "s");
		mNextRetryTime = SystemClock.elapsedRealtime() + delayInMilliSec;
		mHandler.postDelayed(mRetryBackoffRunnable, delayInMilliSec);
    }
    
    void updateRetryTimings() {
        if (null != mRetryBackoffRunnable) {
			mHandler.removeCallbacks(mRetryBackoffRunnable);
	        // With a deadline 20 s after scheduling and an update after 8 s, the retry is
	        // re-posted with 12 s; if the deadline has already passed, the delay is 0 and the
	        // retry runs at once.
	        long delay = mNextRetryTime - SystemClock.elapsedRealtime();
			if (delay < 0) {
				delay = 0;
			}
	        mHandler.postDelayed(mRetryBackoffRunnable, delay);
        }
    }

    int getRetryCounterBackend() {
    	return mCounterBackend;
    }

    void stopRetryAndResetCounter() {
        if (null != mRetryBackoffRunnable) {
            mHandler.removeCallbacks(mRetryBackoffRunnable);
            mRetryBackoffRunnable = null;
        }
		mCounterBackend = 0;
		mCounterInternal = 0;
    }

	void resetBackendRetryCounter() {
		mCounterBackend = 0;
	}

	void resetInternalRetryCounter() {
		mCounterInternal = 0;
	}

	private void readRetryBackoffConfiguration(){
		
	    CloudPusherQueueConfig queueCfg = null;
	    // The configuration is read only once, from the constructor.
	    Path filePath = SystemConfigData.getInstance().getCloudQueueConfigFile().toPath();
        try {
            CloudPusherQueueConfigJsonConverter conv = new CloudPusherQueueConfigJsonConverter();
            queueCfg = (CloudPusherQueueConfig) conv.fromJsonString(new String(Files.readAllBytes(filePath)));
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Could not read " + filePath + "\n", ex);
        }
        Log.d(LOG_TAG, "Read queue configuration:\n" + queueCfg);
        if (null != queueCfg) {
            Map<String, MessageQueueConfig> queueMap = queueCfg.getQueueConfigs();
            if (null != queueMap) {
                for(MessageQueueConfig queueCfgItem : queueMap.values()) {
                    //identifying the default queue
                    if(queueCfgItem.isDefaultQueue()){
                        mMessageQueueConfig = queueCfgItem;
                    }
                }
            }
        }
        if(null != mMessageQueueConfig) {
            // The list from the configuration replaces the empty default and may be null, which
            // the check below guards against before logging.
            mRetryTiming = mMessageQueueConfig.getRetryTiming();
        }
        if(mRetryTiming!=null){
            Log.d(LOG_TAG,"The retry timings are : " + mRetryTiming.toString());
        }
	}
}
