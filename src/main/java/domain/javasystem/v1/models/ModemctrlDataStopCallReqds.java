package domain.javasystem.v1.models;

public class ModemctrlDataStopCallReqds {

    private byte mPdpId;

    public ModemctrlDataStopCallReqds() {
    }

    public ModemctrlDataStopCallReqds(byte pdpId) {
        mPdpId = pdpId;
    }
}
