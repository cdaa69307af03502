package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

import domain.vehicle.v2.models.PubSubMsgModel;

public class Notifications extends PubSubMsgModel {
}
