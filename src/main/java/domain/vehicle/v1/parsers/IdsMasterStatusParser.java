package domain.vehicle.v1.parsers;

public class IdsMasterStatusParser extends domain.vehicle.codec.ModelParser {
}
