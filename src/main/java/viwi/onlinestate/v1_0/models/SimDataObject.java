package viwi.onlinestate.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi SimDataObject (JSON model).
 */
public class SimDataObject extends ViwiObject {
    private String mIccid;
    private String mEuiccid;
    private String mImei;
    private String[] mImsi;

    public String getIccid() {
        return mIccid;
    }

    public void setIccid(String iccid) {
        mIccid = iccid;
    }

    public String getEuiccid() {
        return mEuiccid;
    }

    public void setEuiccid(String euiccid) {
        mEuiccid = euiccid;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        mImei = imei;
    }

    public String[] getImsi() {
        return mImsi;
    }

    public void setImsi(String[] imsi) {
        mImsi = imsi;
    }
}
