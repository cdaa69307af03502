package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VersionNumbersType extends ModelObject {
    private List<VersionNumberType> mVersionNumber = new ArrayList<>();

    public List<VersionNumberType> getVersionNumber() {
        return mVersionNumber;
    }

    public boolean hasVersionNumber() {
        return null != mVersionNumber && !mVersionNumber.isEmpty();
    }

    public void setVersionNumber(List<VersionNumberType> versionNumber) {
        mVersionNumber = versionNumber;
    }
}
