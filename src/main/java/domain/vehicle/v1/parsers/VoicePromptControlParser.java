package domain.vehicle.v1.parsers;

public class VoicePromptControlParser extends domain.vehicle.codec.ModelParser {
}
