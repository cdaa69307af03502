package domain.vehicle.v1.models;

public class VoiceSessionState {

    private int mId;
    private int mState;
    private int mArg;

    public int getId() {
        return mId;
    }

    public int getState() {
        return mState;
    }

    public int getArg() {
        return mArg;
    }
}
