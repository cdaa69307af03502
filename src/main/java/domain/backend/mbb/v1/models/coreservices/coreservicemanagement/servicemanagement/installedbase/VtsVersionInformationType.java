package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class VtsVersionInformationType extends ModelObject {
    private String mHardwareVersion;
    private String mSoftwareVersion;

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public boolean hasHardwareVersion() {
        return null != mHardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        mHardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public boolean hasSoftwareVersion() {
        return null != mSoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }
}
