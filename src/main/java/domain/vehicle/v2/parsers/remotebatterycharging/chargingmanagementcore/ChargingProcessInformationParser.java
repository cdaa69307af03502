package domain.vehicle.v2.parsers.remotebatterycharging.chargingmanagementcore;

public class ChargingProcessInformationParser extends domain.vehicle.codec.ModelParser {
}
