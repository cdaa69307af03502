package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing;

import domain.backend.mbb.v1.models.ModelObject;

public class PairingType extends ModelObject {
    private String mVin;
    private String mBg;
    private String mSnr;
    private String mHash;
    private Pid mPid;

    public void setVin(String vin) {
        mVin = vin;
    }

    public void setBg(String bg) {
        mBg = bg;
    }

    public void setSnr(String snr) {
        mSnr = snr;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

    public void setPid(Pid pid) {
        mPid = pid;
    }
}
