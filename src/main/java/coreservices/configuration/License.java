package coreservices.configuration;

/**
 * A license of a {@link Subscription}. State: 0 not licensed, 1 not activated, 2 activated, 3 expired, 4 offered.
 * Type: 0 regular, 1 other.
 */
public class License {
    private final String mId;
    private final int mType;
    private final String mActivation;
    private final String mExpires;
    private final String mDuration;
    private final boolean mWarn;
    private final int mState;

    public License(String id, int type, String activation, String expires, String duration, boolean warn, int state) {
        mId = id;
        mType = type;
        mActivation = activation;
        mExpires = expires;
        mDuration = duration;
        mWarn = warn;
        mState = state;
    }

    public int getState() {
        return mState;
    }

    @Override
    public String toString() {
        return "License{" + mId + ", type=" + mType + ", state=" + mState + ", activation=" + mActivation
                + ", expires=" + mExpires + ", duration=" + mDuration + ", warn=" + mWarn + '}';
    }
}
