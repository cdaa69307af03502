package domain.vehicle.v1.parsers;

public class VoiceServiceStateParser extends domain.vehicle.codec.ModelParser {
}
