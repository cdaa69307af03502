package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class ResType extends ModelObject {
    private String mXres;
    private String mYres;

    public String getXres() {
        return mXres;
    }

    public boolean hasXres() {
        return null != mXres;
    }

    public void setXres(String xres) {
        mXres = xres;
    }

    public String getYres() {
        return mYres;
    }

    public boolean hasYres() {
        return null != mYres;
    }

    public void setYres(String yres) {
        mYres = yres;
    }
}
