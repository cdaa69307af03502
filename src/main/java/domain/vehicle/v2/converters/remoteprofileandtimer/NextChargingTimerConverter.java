package domain.vehicle.v2.converters.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remoteprofileandtimer.NextChargingTimer;

import viwi.chargingmanagement.extended.v0_2_0.models.NextChargingTimerObject;

public class NextChargingTimerConverter {

    public PubSubMsgModel convertFromViwiModel(NextChargingTimerObject object) {
        if (object == null) {
            return new NextChargingTimer();
        }
        return new NextChargingTimer(object.getId(), object.getName());
    }
}
