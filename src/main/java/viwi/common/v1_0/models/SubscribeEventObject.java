package viwi.common.v1_0.models;

/**
 * ViWi SubscribeEventObject (JSON model).
 */
public class SubscribeEventObject {
    private String mEvent;

    public String getEvent() {
        return mEvent;
    }

    public void setEvent(String event) {
        mEvent = event;
    }
}
