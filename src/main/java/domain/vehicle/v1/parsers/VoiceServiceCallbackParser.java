package domain.vehicle.v1.parsers;

public class VoiceServiceCallbackParser extends domain.vehicle.codec.ModelParser {
}
