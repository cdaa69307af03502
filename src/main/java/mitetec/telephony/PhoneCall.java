package mitetec.telephony;

import mitetec.content.Context;
import mitetec.os.Handler;
import mitetec.util.Log;

/**
 * One outgoing phone call. Call states are delivered to {@link #onCallStateChanged(int)}
 * (0 idle, 1 dialing, 2 active, ..., 30 call could not be set up). A call that stays active longer than
 * the maximum call duration is hung up.
 */
public abstract class PhoneCall {
    private static final String LOG_TAG = "PhoneCall";
    private static final int CALL_STATE_IDLE = 0;
    private static final int CALL_STATE_ACTIVE = 2;
    private static final int CALL_STATE_FAILED = 30;

    private final int mMaxCallDuration;
    private final int mCallFailedTimeout;
    private final int mWaitToneTimeout;
    private final Handler mHandler = new Handler();

    private final Runnable mMaxDurationTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Maximum call duration of " + mMaxCallDuration + " ms reached, hang up");
            hangUp();
        }
    };

    /**
     * Callback given to the telephony service; read by the service to identify the call.
     */
    final IPhoneCall mCallback = new IPhoneCall() {
        @Override
        public void onCallStateChanged(int callState) {
            if (callState == CALL_STATE_ACTIVE && mMaxCallDuration > 0) {
                mHandler.removeCallbacks(mMaxDurationTimeout);
                mHandler.postDelayed(mMaxDurationTimeout, mMaxCallDuration);
            } else if (callState == CALL_STATE_IDLE || callState == CALL_STATE_FAILED) {
                mHandler.removeCallbacks(mMaxDurationTimeout);
            }
            PhoneCall.this.onCallStateChanged(callState);
        }
    };

    /**
     * @param context the caller's context
     * @param maxCallDuration maximum duration of the active call in ms (0: unlimited)
     * @param callFailedTimeout time in ms until the dialled call must be alerting
     * @param waitToneTimeout time in ms until the modem must have started dialling
     */
    public PhoneCall(Context context, int maxCallDuration, int callFailedTimeout, int waitToneTimeout) {
        mMaxCallDuration = maxCallDuration;
        mCallFailedTimeout = callFailedTimeout;
        mWaitToneTimeout = waitToneTimeout;
    }

    public abstract void onCallStateChanged(int callState);

    public void dial(String destinationAddress) {
        ITelephonyManager service = TelephonyManager.getService();
        if (service == null) {
            Log.e(LOG_TAG, "dial: telephony service not available");
            mCallback.onCallStateChanged(CALL_STATE_FAILED);
            return;
        }
        service.setCallEstablishmentParams(mCallFailedTimeout, mWaitToneTimeout);
        service.dial(mCallback, destinationAddress);
    }

    public void hangUp() {
        ITelephonyManager service = TelephonyManager.getService();
        if (service != null) {
            service.hangUp(mCallback);
        }
    }

    public TelephonyManager.TerminationReason getTerminationReason() {
        ITelephonyManager service = TelephonyManager.getService();
        return (service != null) ? service.getTerminationReason(mCallback)
                : TelephonyManager.TerminationReason.NOT_AVAILABLE;
    }
}
