package domain.vehicle.v2.parsers.remotebatterycharging.chargingmanagementcore;

public class ChargingPlugParser extends domain.vehicle.codec.ModelParser {
}
