package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

public class TmcTable extends ModelObject {
    private Cc mCc;
    private String mId;
    private Long mLtn;
    private String mVersion;

    public Cc getCc() {
        return mCc;
    }

    public boolean hasCc() {
        return null != mCc;
    }

    public void setCc(Cc cc) {
        mCc = cc;
    }

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public long getLtn() {
        return null != mLtn ? mLtn : 0L;
    }

    public boolean hasLtn() {
        return null != mLtn;
    }

    public void setLtn(long ltn) {
        mLtn = ltn;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean hasVersion() {
        return null != mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
