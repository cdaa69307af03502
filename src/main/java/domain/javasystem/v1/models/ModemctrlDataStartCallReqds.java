package domain.javasystem.v1.models;

public class ModemctrlDataStartCallReqds {

    private byte mPdpId;

    public ModemctrlDataStartCallReqds() {
    }

    public ModemctrlDataStartCallReqds(byte pdpId) {
        mPdpId = pdpId;
    }
}
