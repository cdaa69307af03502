package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

public class LocRef extends ModelObject {
    private String mId;
    private Boolean mPreciseTMCInfo;
    private Double mVersion;

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public boolean getPreciseTMCInfo() {
        return null != mPreciseTMCInfo && mPreciseTMCInfo;
    }

    public boolean hasPreciseTMCInfo() {
        return null != mPreciseTMCInfo;
    }

    public void setPreciseTMCInfo(boolean preciseTMCInfo) {
        mPreciseTMCInfo = preciseTMCInfo;
    }

    public double getVersion() {
        return null != mVersion ? mVersion : 0.0;
    }

    public boolean hasVersion() {
        return null != mVersion;
    }

    public void setVersion(double version) {
        mVersion = version;
    }
}
