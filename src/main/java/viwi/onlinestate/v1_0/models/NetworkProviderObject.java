package viwi.onlinestate.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi NetworkProviderObject (JSON model).
 */
public class NetworkProviderObject extends ViwiObject {
    private String mNetworkProviderName;
    private Integer mMcc;
    private Integer mMnc;

    public String getNetworkProviderName() {
        return mNetworkProviderName;
    }

    public void setNetworkProviderName(String networkProviderName) {
        mNetworkProviderName = networkProviderName;
    }

    public Integer getMcc() {
        return mMcc;
    }

    public void setMcc(Integer mcc) {
        mMcc = mcc;
    }

    public Integer getMnc() {
        return mMnc;
    }

    public void setMnc(Integer mnc) {
        mMnc = mnc;
    }
}
