package domain.vehicle.v2.parsers.remoteprofileandtimer;

public class HvChargingProfilesParser extends domain.vehicle.codec.ModelParser {
}
