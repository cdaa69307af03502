package domain.vehicle.v1.parsers;

public class ActivationStateParser extends domain.vehicle.codec.ModelParser {
}
