package domain.vehicle.v1.parsers;

public class UserUpdateUserListAllParser extends domain.vehicle.codec.ModelParser {
}
