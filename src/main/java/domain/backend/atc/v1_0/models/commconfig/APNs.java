package domain.backend.atc.v1_0.models.commconfig;

public class APNs {
    private int mApnType;
    private String mApnName;
    private String mApnUser;
    private String mApnPassword;
    private String mApnAuthType;
    private String mPdpType;

    public int getApnType() {
        return mApnType;
    }

    public String getApnName() {
        return mApnName;
    }

    public String getApnUser() {
        return mApnUser;
    }

    public String getApnPassword() {
        return mApnPassword;
    }

    public String getApnAuthType() {
        return mApnAuthType;
    }

    public String getPdpType() {
        return mPdpType;
    }
}
