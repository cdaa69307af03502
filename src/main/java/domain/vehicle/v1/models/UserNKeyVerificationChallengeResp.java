package domain.vehicle.v1.models;

public class UserNKeyVerificationChallengeResp {

    private short mErrorCode;
    private int mMbbChallengeLength;
    private byte[] mMbbChallenge;

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }

    public void setMbbChallengeLength(int mbbChallengeLength) {
        mMbbChallengeLength = mbbChallengeLength;
    }

    public void setMbbChallenge(byte[] mbbChallenge) {
        mMbbChallenge = mbbChallenge;
    }
}
