package domain.vehicle.v1.models;

public class IntrusionDetectionMasterEvent {

    private int mEventType;
    private String mEventData;

    public int getEventType() {
        return mEventType;
    }

    public String getEventData() {
        return mEventData;
    }
}
