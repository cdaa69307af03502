package domain.vehicle.v1.parsers;

public class VoiceSessionControlParser extends domain.vehicle.codec.ModelParser {
}
