package domain.vehicle.v2.parsers.remoteprofileandtimer;

public class SettingsParser extends domain.vehicle.codec.ModelParser {
}
