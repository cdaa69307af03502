package viwi.onlinestate.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi DnsConfigurationObject (JSON model).
 */
public class DnsConfigurationObject extends ViwiObject {
    private String mPrimaryDnsIpVFour;
    private String mSecondaryDnsIpVFour;
    private String mPrimaryDnsIpVSix;
    private String mSecondaryDnsIpVSix;

    public String getPrimaryDnsIpVFour() {
        return mPrimaryDnsIpVFour;
    }

    public void setPrimaryDnsIpVFour(String primaryDnsIpVFour) {
        mPrimaryDnsIpVFour = primaryDnsIpVFour;
    }

    public String getSecondaryDnsIpVFour() {
        return mSecondaryDnsIpVFour;
    }

    public void setSecondaryDnsIpVFour(String secondaryDnsIpVFour) {
        mSecondaryDnsIpVFour = secondaryDnsIpVFour;
    }

    public String getPrimaryDnsIpVSix() {
        return mPrimaryDnsIpVSix;
    }

    public void setPrimaryDnsIpVSix(String primaryDnsIpVSix) {
        mPrimaryDnsIpVSix = primaryDnsIpVSix;
    }

    public String getSecondaryDnsIpVSix() {
        return mSecondaryDnsIpVSix;
    }

    public void setSecondaryDnsIpVSix(String secondaryDnsIpVSix) {
        mSecondaryDnsIpVSix = secondaryDnsIpVSix;
    }
}
