package domain.vehicle.v2.converters.remotebatterymanagement;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.Notifications;

import java.util.Collection;

import viwi.chargingmanagement.core.v0_1_0.models.NotificationObject;

public class NotificationConverter {

    public PubSubMsgModel convertFromViwiModelCollection(Collection<NotificationObject> objects) {
        return new Notifications();
    }
}
