package domain.vehicle.v1.parsers;

public class VoicePromptParser extends domain.vehicle.codec.ModelParser {
}
