package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class SupportsMQTTType extends ModelObject {
    private String mMqttVersion;
    private String mWireMessageVersion;

    public String getMqttVersion() {
        return mMqttVersion;
    }

    public boolean hasMqttVersion() {
        return null != mMqttVersion;
    }

    public void setMqttVersion(String mqttVersion) {
        mMqttVersion = mqttVersion;
    }

    public String getWireMessageVersion() {
        return mWireMessageVersion;
    }

    public boolean hasWireMessageVersion() {
        return null != mWireMessageVersion;
    }

    public void setWireMessageVersion(String wireMessageVersion) {
        mWireMessageVersion = wireMessageVersion;
    }
}
