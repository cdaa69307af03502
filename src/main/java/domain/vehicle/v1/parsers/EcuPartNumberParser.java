package domain.vehicle.v1.parsers;

public class EcuPartNumberParser extends domain.vehicle.codec.ModelParser {
}
