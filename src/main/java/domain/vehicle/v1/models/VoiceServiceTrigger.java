package domain.vehicle.v1.models;

public class VoiceServiceTrigger {

    private int mKeyEvent;
    private int mTrigger;

    public int getKeyEvent() {
        return mKeyEvent;
    }

    public int getTrigger() {
        return mTrigger;
    }
}
