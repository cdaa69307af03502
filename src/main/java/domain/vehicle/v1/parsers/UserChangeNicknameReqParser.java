package domain.vehicle.v1.parsers;

public class UserChangeNicknameReqParser extends domain.vehicle.codec.ModelParser {
}
