package domain.vehicle.v1.parsers;

public class UserLoginWithPasswordRespParser extends domain.vehicle.codec.ModelParser {
}
