package domain.vehicle.v1.models;

public class VoiceServiceControl {

    private int mSessionId;
    private int mId;
    private short mArg1;

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setArg1(short arg1) {
        mArg1 = arg1;
    }
}
