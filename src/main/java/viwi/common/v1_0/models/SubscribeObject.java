package viwi.common.v1_0.models;

/**
 * ViWi SubscribeObject (JSON model).
 */
public class SubscribeObject {
    private TypeState mType;
    private String mEvent;
    private Boolean mAutosubscribe;
    private Integer mInterval;
    private Integer mUpdatelimit;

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

    public Boolean getAutosubscribe() {
        return mAutosubscribe;
    }

    public void setAutosubscribe(Boolean autosubscribe) {
        mAutosubscribe = autosubscribe;
    }

    public Integer getInterval() {
        return mInterval;
    }

    public void setInterval(Integer interval) {
        mInterval = interval;
    }

    public Integer getUpdatelimit() {
        return mUpdatelimit;
    }

    public void setUpdatelimit(Integer updatelimit) {
        mUpdatelimit = updatelimit;
    }
}
