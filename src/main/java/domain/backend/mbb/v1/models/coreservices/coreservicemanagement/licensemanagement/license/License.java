package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license;

import domain.backend.mbb.v1.models.ModelObject;

public class License extends ModelObject {
    private String mId;
    private Ltype mLtype;
    private State mState;
    private String mActivation;
    private String mExpires;
    private String mDuration;
    private Boolean mWarn;

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Ltype getLtype() {
        return mLtype;
    }

    public boolean hasLtype() {
        return null != mLtype;
    }

    public void setLtype(Ltype ltype) {
        mLtype = ltype;
    }

    public State getState() {
        return mState;
    }

    public boolean hasState() {
        return null != mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public String getActivation() {
        return mActivation;
    }

    public boolean hasActivation() {
        return null != mActivation;
    }

    public void setActivation(String activation) {
        mActivation = activation;
    }

    public String getExpires() {
        return mExpires;
    }

    public boolean hasExpires() {
        return null != mExpires;
    }

    public void setExpires(String expires) {
        mExpires = expires;
    }

    public String getDuration() {
        return mDuration;
    }

    public boolean hasDuration() {
        return null != mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public boolean getWarn() {
        return null != mWarn && mWarn;
    }

    public boolean hasWarn() {
        return null != mWarn;
    }

    public void setWarn(boolean warn) {
        mWarn = warn;
    }
}
