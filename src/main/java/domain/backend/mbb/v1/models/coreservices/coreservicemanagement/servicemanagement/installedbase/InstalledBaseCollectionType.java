package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class InstalledBaseCollectionType extends ModelObject {
    private List<InstalledBaseType> mInstalledBase = new ArrayList<>();

    public List<InstalledBaseType> getInstalledBase() {
        return mInstalledBase;
    }

    public boolean hasInstalledBase() {
        return null != mInstalledBase && !mInstalledBase.isEmpty();
    }

    public void setInstalledBase(List<InstalledBaseType> installedBase) {
        mInstalledBase = installedBase;
    }
}
