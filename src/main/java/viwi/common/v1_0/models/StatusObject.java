package viwi.common.v1_0.models;

/**
 * ViWi StatusObject (JSON model).
 */
public class StatusObject {
    private StatusState mStatus;
    private String mMessage;

    public StatusState getStatus() {
        return mStatus;
    }

    public void setStatus(StatusState status) {
        mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
