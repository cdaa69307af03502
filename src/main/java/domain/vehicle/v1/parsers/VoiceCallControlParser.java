package domain.vehicle.v1.parsers;

public class VoiceCallControlParser extends domain.vehicle.codec.ModelParser {
}
