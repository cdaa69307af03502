package domain.vehicle.v2.models.ecucapability;

import domain.vehicle.v2.models.PubSubMsgModel;

public class EcuCapability extends PubSubMsgModel {

    private String mHostName;
    private String mPartNumber;
    private String mSoftwareVersion;
    private WireframeCompression mWireframeCompression;

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public void setPartNumber(String partNumber) {
        mPartNumber = partNumber;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }

    public WireframeCompression getWireframeCompression() {
        return mWireframeCompression;
    }

    public void setWireframeCompression(WireframeCompression wireframeCompression) {
        mWireframeCompression = wireframeCompression;
    }
}
