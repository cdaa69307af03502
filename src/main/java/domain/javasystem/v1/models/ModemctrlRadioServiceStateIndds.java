package domain.javasystem.v1.models;

public class ModemctrlRadioServiceStateIndds {

    private int mState;

    public int getState() {
        return mState;
    }
}
