package domain.vehicle.v2.converters.remotebatterymanagement;

import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ChargingPlug;

import viwi.chargingmanagement.core.v0_1_0.models.ChargingPlugObject;

public class ChargingPlugConverter {

    public ChargingPlug convertFromViwiModel(ChargingPlugObject object) {
        return (object != null) ? new ChargingPlug() : null;
    }
}
