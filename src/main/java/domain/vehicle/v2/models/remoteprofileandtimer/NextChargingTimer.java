package domain.vehicle.v2.models.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;

public class NextChargingTimer extends PubSubMsgModel {

    private String mId;
    private String mName;

    public NextChargingTimer() {
    }

    public NextChargingTimer(String id, String name) {
        mId = id;
        mName = name;
    }
}
