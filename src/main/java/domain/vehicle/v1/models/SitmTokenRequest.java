package domain.vehicle.v1.models;

public class SitmTokenRequest {

    private String mSdn;
    private int mPid;
    private int mUid;
    private int mGid;

    public void setSdn(String sdn) {
        mSdn = sdn;
    }

    public void setPid(int pid) {
        mPid = pid;
    }

    public void setUid(int uid) {
        mUid = uid;
    }

    public void setGid(int gid) {
        mGid = gid;
    }
}
