package domain.vehicle.v2.models.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;

public class Settings extends PubSubMsgModel {

    private String mId;
    private String mName;

    public Settings() {
    }

    public Settings(String id, String name) {
        mId = id;
        mName = name;
    }
}
