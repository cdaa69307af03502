package domain.vehicle.v2.serializers.remotebatterycharging.chargingmanagementcore;

public class ImmediateChargingOptionsSerializer extends domain.vehicle.codec.ModelSerializer {
}
