package domain.vehicle.v1.parsers;

public class VoiceServiceControlParser extends domain.vehicle.codec.ModelParser {
}
