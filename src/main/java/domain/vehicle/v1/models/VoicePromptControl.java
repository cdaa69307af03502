package domain.vehicle.v1.models;

public class VoicePromptControl {

    private int mSessionId;
    private int mId;
    private short mPriority;
    private int mArg1;
    private int mArg2;

    public int getSessionId() {
        return mSessionId;
    }

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setPriority(short priority) {
        mPriority = priority;
    }

    public void setArg1(int arg1) {
        mArg1 = arg1;
    }

    public void setArg2(int arg2) {
        mArg2 = arg2;
    }
}
