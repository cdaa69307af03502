package domain.vehicle.v1.parsers;

public class VoiceCallStateParser extends domain.vehicle.codec.ModelParser {
}
