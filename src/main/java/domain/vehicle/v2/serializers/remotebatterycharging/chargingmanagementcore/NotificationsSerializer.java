package domain.vehicle.v2.serializers.remotebatterycharging.chargingmanagementcore;

public class NotificationsSerializer extends domain.vehicle.codec.ModelSerializer {
}
