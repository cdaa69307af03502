package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

public class DirtType extends ModelObject {
    private Integer mAPN;

    public int getAPN() {
        return null != mAPN ? mAPN : 0;
    }
}
