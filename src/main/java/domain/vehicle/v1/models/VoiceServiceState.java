package domain.vehicle.v1.models;

public class VoiceServiceState {

    private int mSessionId;
    private int mId;
    private short mType;
    private short mState;
    private short mTransmissionState;

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setType(short type) {
        mType = type;
    }

    public void setState(short state) {
        mState = state;
    }

    public void setTransmissionState(short transmissionState) {
        mTransmissionState = transmissionState;
    }
}
