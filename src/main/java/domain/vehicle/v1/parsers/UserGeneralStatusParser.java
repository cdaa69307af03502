package domain.vehicle.v1.parsers;

public class UserGeneralStatusParser extends domain.vehicle.codec.ModelParser {
}
