package domain.vehicle.v1.parsers;

public class VoiceServiceTriggerParser extends domain.vehicle.codec.ModelParser {
}
