package domain.vehicle.v1.parsers;

public class UserActiveUserChangedParser extends domain.vehicle.codec.ModelParser {
}
