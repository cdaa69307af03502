package domain.vehicle.v1.parsers;

public class DTCStatusParser extends domain.vehicle.codec.ModelParser {
}
