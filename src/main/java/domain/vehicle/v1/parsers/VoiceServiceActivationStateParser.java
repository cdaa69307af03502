package domain.vehicle.v1.parsers;

public class VoiceServiceActivationStateParser extends domain.vehicle.codec.ModelParser {
}
