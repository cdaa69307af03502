package domain.javasystem.v1.models;

public class ModemctrlDataGetCallStatusReqds {

    private byte mPdpId;

    public void setPdpId(byte pdpId) {
        mPdpId = pdpId;
    }
}
