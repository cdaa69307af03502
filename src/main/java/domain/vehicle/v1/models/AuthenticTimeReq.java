package domain.vehicle.v1.models;

public class AuthenticTimeReq {

    private int mChallengeLength;
    private String mChallenge;
    private String mKeyID;
    private int mMinTimeLength;
    private String mMinTime;
    private int mRtcTimeLength;
    private String mRtcTime;

    public int getChallengeLength() {
        return mChallengeLength;
    }

    public String getChallenge() {
        return mChallenge;
    }

    public String getKeyID() {
        return mKeyID;
    }

    public int getMinTimeLength() {
        return mMinTimeLength;
    }

    public String getMinTime() {
        return mMinTime;
    }

    public int getRtcTimeLength() {
        return mRtcTimeLength;
    }

    public String getRtcTime() {
        return mRtcTime;
    }
}
