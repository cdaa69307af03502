package domain.vehicle.v1.parsers;

public class LocationParser extends domain.vehicle.codec.ModelParser {
}
