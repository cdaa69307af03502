package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class RemoteUpdateType extends ModelObject {
    private NavDataUpdateType mNavDataUpdate;
    private PpoiUpdateType mPpoiUpdate;

    public NavDataUpdateType getNavDataUpdate() {
        return mNavDataUpdate;
    }

    public boolean hasNavDataUpdate() {
        return null != mNavDataUpdate;
    }

    public void setNavDataUpdate(NavDataUpdateType navDataUpdate) {
        mNavDataUpdate = navDataUpdate;
    }

    public PpoiUpdateType getPpoiUpdate() {
        return mPpoiUpdate;
    }

    public boolean hasPpoiUpdate() {
        return null != mPpoiUpdate;
    }

    public void setPpoiUpdate(PpoiUpdateType ppoiUpdate) {
        mPpoiUpdate = ppoiUpdate;
    }
}
