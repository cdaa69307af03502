package domain.vehicle.v1.models;

public class VoiceServiceCallback {

    private int mSessionId;
    private int mId;
    private int mAction;
    private int mArg;

    public int getSessionId() {
        return mSessionId;
    }

    public int getId() {
        return mId;
    }

    public int getAction() {
        return mAction;
    }

    public int getArg() {
        return mArg;
    }
}
