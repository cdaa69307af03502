package domain.vehicle.v2.converters.remotebatterymanagement;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ChargingProcessInformation;

import viwi.chargingmanagement.core.v0_1_0.models.ChargingProcessInformationObject;

public class ChargingProcessInformationConverter {

    public PubSubMsgModel convertFromViwiModel(ChargingProcessInformationObject object) {
        return (object != null) ? new ChargingProcessInformation() : null;
    }
}
