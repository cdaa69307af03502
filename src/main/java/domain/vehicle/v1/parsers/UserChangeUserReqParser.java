package domain.vehicle.v1.parsers;

public class UserChangeUserReqParser extends domain.vehicle.codec.ModelParser {
}
