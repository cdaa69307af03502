package domain.vehicle.v1.parsers;

public class UserActiveUserStatusParser extends domain.vehicle.codec.ModelParser {
}
