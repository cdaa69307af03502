package domain.vehicle.v2.serializers.remotebatterycharging.chargingmanagementcore;

public class ChargingPlugSerializer extends domain.vehicle.codec.ModelSerializer {
}
