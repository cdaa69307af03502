package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class OnlineRevisionType extends ModelObject {
    private String mRev;

    public String getRev() {
        return mRev;
    }

    public boolean hasRev() {
        return null != mRev;
    }

    public void setRev(String rev) {
        mRev = rev;
    }
}
