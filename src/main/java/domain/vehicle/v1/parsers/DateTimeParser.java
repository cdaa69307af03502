package domain.vehicle.v1.parsers;

public class DateTimeParser extends domain.vehicle.codec.ModelParser {
}
