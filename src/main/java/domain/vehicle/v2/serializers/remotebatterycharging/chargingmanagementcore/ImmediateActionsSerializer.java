package domain.vehicle.v2.serializers.remotebatterycharging.chargingmanagementcore;

public class ImmediateActionsSerializer extends domain.vehicle.codec.ModelSerializer {
}
