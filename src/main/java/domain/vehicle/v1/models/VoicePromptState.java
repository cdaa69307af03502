package domain.vehicle.v1.models;

public class VoicePromptState {

    private int mSessionId;
    private int mId;
    private short mState;
    private short mArg;

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setState(short state) {
        mState = state;
    }

    public void setArg(short arg) {
        mArg = arg;
    }
}
