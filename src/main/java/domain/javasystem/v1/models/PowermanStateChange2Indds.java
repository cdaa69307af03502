package domain.javasystem.v1.models;

public class PowermanStateChange2Indds {

    private int mCpMode;
    private int mPowerState;

    public int getCpMode() {
        return mCpMode;
    }

    public int getPowerState() {
        return mPowerState;
    }
}
