package domain.backend.atc.v1_0.models.voice;

public class VoiceNotification {
    private String mTid;
    private long mStatus;
    private long mCallDirection;
    private long mReason;
    private String mDestinationNumber;

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setStatus(long status) {
        mStatus = status;
    }

    public void setCallDirection(long callDirection) {
        mCallDirection = callDirection;
    }

    public void setReason(long reason) {
        mReason = reason;
    }

    public void setDestinationNumber(String destinationNumber) {
        mDestinationNumber = destinationNumber;
    }
}
