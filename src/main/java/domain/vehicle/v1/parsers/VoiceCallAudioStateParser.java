package domain.vehicle.v1.parsers;

public class VoiceCallAudioStateParser extends domain.vehicle.codec.ModelParser {
}
