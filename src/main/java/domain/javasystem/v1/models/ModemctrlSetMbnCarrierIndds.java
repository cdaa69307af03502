package domain.javasystem.v1.models;

public class ModemctrlSetMbnCarrierIndds {

    private short mMcc;
    private short mMnc;

    public ModemctrlSetMbnCarrierIndds() {
    }

    public ModemctrlSetMbnCarrierIndds(short mcc, short mnc) {
        mMcc = mcc;
        mMnc = mnc;
    }
}
