package domain.vehicle.v1.parsers;

public class VoicePromptStateParser extends domain.vehicle.codec.ModelParser {
}
