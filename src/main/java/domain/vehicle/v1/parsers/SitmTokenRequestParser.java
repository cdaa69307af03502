package domain.vehicle.v1.parsers;

public class SitmTokenRequestParser extends domain.vehicle.codec.ModelParser {
}
