package domain.backend.atc.v1_0.models.sms;

public class SmsSendRequest {
    private String mTid;
    private String mDestinationNummber;
    private String mPayload;

    public String getTid() {
        return mTid;
    }

    public String getDestinationNummber() {
        return mDestinationNummber;
    }

    public String getPayload() {
        return mPayload;
    }
}
