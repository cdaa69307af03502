package domain.vehicle.v1.parsers;

public class UserListUpdateParser extends domain.vehicle.codec.ModelParser {
}
