package domain.vehicle.v1.parsers;

public class UserPrimaryUserInfoParser extends domain.vehicle.codec.ModelParser {
}
