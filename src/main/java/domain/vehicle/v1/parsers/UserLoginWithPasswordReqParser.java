package domain.vehicle.v1.parsers;

public class UserLoginWithPasswordReqParser extends domain.vehicle.codec.ModelParser {
}
