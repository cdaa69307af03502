package domain.backend.atc.v1_0.models.sms;

public class SmsReceive {
    private String mTid;
    private String mOrig;
    private String mDest;
    private String mSmsMessagePayload;

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setOrig(String orig) {
        mOrig = orig;
    }

    public void setDest(String dest) {
        mDest = dest;
    }

    public void setSmsMessagePayload(String smsMessagePayload) {
        mSmsMessagePayload = smsMessagePayload;
    }
}
