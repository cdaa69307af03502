package domain.vehicle.v2.parsers.remotebatterycharging.chargingmanagementcore;

public class NotificationsParser extends domain.vehicle.codec.ModelParser {
}
