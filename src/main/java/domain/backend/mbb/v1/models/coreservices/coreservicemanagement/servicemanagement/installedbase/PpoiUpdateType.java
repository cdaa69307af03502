package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class PpoiUpdateType extends ModelObject {
    private PpoiType mPpoiType;

    public PpoiType getPpoiType() {
        return mPpoiType;
    }

    public boolean hasPpoiType() {
        return null != mPpoiType;
    }

    public void setPpoiType(PpoiType ppoiType) {
        mPpoiType = ppoiType;
    }
}
