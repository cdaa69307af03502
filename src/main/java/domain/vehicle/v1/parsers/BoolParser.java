package domain.vehicle.v1.parsers;

public class BoolParser extends domain.vehicle.codec.ModelParser {
}
