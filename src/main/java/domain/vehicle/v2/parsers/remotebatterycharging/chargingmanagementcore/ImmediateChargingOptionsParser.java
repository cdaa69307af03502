package domain.vehicle.v2.parsers.remotebatterycharging.chargingmanagementcore;

public class ImmediateChargingOptionsParser extends domain.vehicle.codec.ModelParser {
}
