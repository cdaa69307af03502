package domain.javasystem.v1.models;

public class ModemctrlVoiceCallStateIndds {

    private int mCallState;
    private int mTermReason;

    public int getCallState() {
        return mCallState;
    }

    public int getTermReason() {
        return mTermReason;
    }
}
