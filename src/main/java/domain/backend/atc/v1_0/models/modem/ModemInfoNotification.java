package domain.backend.atc.v1_0.models.modem;

public class ModemInfoNotification {
    private String mTid;
    private long mState;
    private PLMN mPlmn;

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setState(long state) {
        mState = state;
    }

    public void setPlmn(PLMN plmn) {
        mPlmn = plmn;
    }
}
