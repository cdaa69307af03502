package domain.vehicle.v1.parsers;

public class SitmTokenParser extends domain.vehicle.codec.ModelParser {
}
