package domain.vehicle.v2.serializers.remotebatterycharging.chargingmanagementcore;

public class ChargingProcessInformationSerializer extends domain.vehicle.codec.ModelSerializer {
}
