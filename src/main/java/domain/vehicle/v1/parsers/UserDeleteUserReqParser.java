package domain.vehicle.v1.parsers;

public class UserDeleteUserReqParser extends domain.vehicle.codec.ModelParser {
}
