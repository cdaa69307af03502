package domain.vehicle.v1.parsers;

public class NullParser extends domain.vehicle.codec.ModelParser {
}
