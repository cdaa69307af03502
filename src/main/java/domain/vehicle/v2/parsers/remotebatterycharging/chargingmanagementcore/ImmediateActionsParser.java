package domain.vehicle.v2.parsers.remotebatterycharging.chargingmanagementcore;

public class ImmediateActionsParser extends domain.vehicle.codec.ModelParser {
}
