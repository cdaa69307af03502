package domain.vehicle.v1.parsers;

public class UserElementParser extends domain.vehicle.codec.ModelParser {
}
