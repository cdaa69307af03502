package domain.vehicle.v1.parsers;

public class VoicePromptAudioStateParser extends domain.vehicle.codec.ModelParser {
}
