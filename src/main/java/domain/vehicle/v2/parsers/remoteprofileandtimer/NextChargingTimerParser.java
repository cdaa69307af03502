package domain.vehicle.v2.parsers.remoteprofileandtimer;

public class NextChargingTimerParser extends domain.vehicle.codec.ModelParser {
}
