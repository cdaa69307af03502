package viwi.capabilitiesmanagement.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi CapabilityObject (JSON model).
 */
public class CapabilityObject extends ViwiObject {
    private String mServiceId;
    private String mServiceHostSystem;
    private String mValue;

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public String getServiceHostSystem() {
        return mServiceHostSystem;
    }

    public void setServiceHostSystem(String serviceHostSystem) {
        mServiceHostSystem = serviceHostSystem;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
