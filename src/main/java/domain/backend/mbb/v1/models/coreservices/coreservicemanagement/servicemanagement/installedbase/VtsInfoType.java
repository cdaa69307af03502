package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class VtsInfoType extends ModelObject {
    private VtsVersionInformationType mVtsVersionInformation;
    private VtsCapabilitiesType mVtsCapabilities;

    public VtsVersionInformationType getVtsVersionInformation() {
        return mVtsVersionInformation;
    }

    public boolean hasVtsVersionInformation() {
        return null != mVtsVersionInformation;
    }

    public void setVtsVersionInformation(VtsVersionInformationType vtsVersionInformation) {
        mVtsVersionInformation = vtsVersionInformation;
    }

    public VtsCapabilitiesType getVtsCapabilities() {
        return mVtsCapabilities;
    }

    public boolean hasVtsCapabilities() {
        return null != mVtsCapabilities;
    }

    public void setVtsCapabilities(VtsCapabilitiesType vtsCapabilities) {
        mVtsCapabilities = vtsCapabilities;
    }
}
