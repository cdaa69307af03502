package domain.vehicle.v2.models.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;

public class NextChargingTimer extends PubSubMsgModel {
}
