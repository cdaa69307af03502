package viwi.common.v1_0.models;

/**
 * ViWi ResponseSubscribeObject (JSON model).
 */
public class ResponseSubscribeObject {
    private TypeState mType;
    private String mEvent;
    private StatusState mStatus;

    public TypeState getType() {
        return mType;
    }

    public void setType(TypeState type) {
        mType = type;
    }

    public String getEvent() {
        return mEvent;
    }

    public void setEvent(String event) {
        mEvent = event;
    }

    public StatusState getStatus() {
        return mStatus;
    }

    public void setStatus(StatusState status) {
        mStatus = status;
    }
}
