package domain.vehicle.v1.models;

public class VoiceCallState {

    private int mSessionId;
    private int mId;
    private short mState;
    private short mDisconnectReason;
    private short mType;

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setState(short state) {
        mState = state;
    }

    public void setDisconnectReason(short disconnectReason) {
        mDisconnectReason = disconnectReason;
    }

    public void setType(short type) {
        mType = type;
    }
}
