package domain.vehicle.v2.parsers.remoteprofileandtimer;

public class HvChargingProfileParser extends domain.vehicle.codec.ModelParser {
}
