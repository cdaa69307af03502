package domain.backend.atc.v1_0.models.sms;

public class SmsSendResponse {
    private String mTid;
    private SmsSentStatus mSmsSentStatusRaw;

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setSmsSentStatusRaw(SmsSentStatus smsSentStatusRaw) {
        mSmsSentStatusRaw = smsSentStatusRaw;
    }

    public enum SmsSentStatus {
        DELIVERED,
        FAILED
    }
}
