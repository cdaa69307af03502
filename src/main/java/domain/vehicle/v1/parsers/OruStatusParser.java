package domain.vehicle.v1.parsers;

public class OruStatusParser extends domain.vehicle.codec.ModelParser {
}
