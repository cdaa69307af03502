package domain.javasystem.v1.models;

public class ModemctrlDataGetCallStatusRespds {

    private byte mPdpId;
    private int mStatus;

    public byte getPdpId() {
        return mPdpId;
    }

    public int getStatus() {
        return mStatus;
    }
}
