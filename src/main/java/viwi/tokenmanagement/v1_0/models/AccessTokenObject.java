package viwi.tokenmanagement.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi AccessTokenObject (JSON model).
 */
public class AccessTokenObject extends ViwiObject {
    private String mServiceHostSystem;
    private String mToken;

    public String getServiceHostSystem() {
        return mServiceHostSystem;
    }

    public void setServiceHostSystem(String serviceHostSystem) {
        mServiceHostSystem = serviceHostSystem;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
