package domain.vehicle.v1.parsers;

public class ActuatorTestRequestParser extends domain.vehicle.codec.ModelParser {
}
