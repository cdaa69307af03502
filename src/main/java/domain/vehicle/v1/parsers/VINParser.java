package domain.vehicle.v1.parsers;

public class VINParser extends domain.vehicle.codec.ModelParser {
}
