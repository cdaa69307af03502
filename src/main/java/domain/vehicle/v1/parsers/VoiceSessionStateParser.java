package domain.vehicle.v1.parsers;

public class VoiceSessionStateParser extends domain.vehicle.codec.ModelParser {
}
