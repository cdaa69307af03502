package domain.vehicle.v1.models;

public class VoicePromptAudioState {

    private int mSessionId;
    private int mId;
    private int mState;

    public int getSessionId() {
        return mSessionId;
    }

    public int getId() {
        return mId;
    }

    public int getState() {
        return mState;
    }
}
