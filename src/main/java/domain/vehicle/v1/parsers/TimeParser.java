package domain.vehicle.v1.parsers;

public class TimeParser extends domain.vehicle.codec.ModelParser {
}
