package domain.vehicle.v1.parsers;

public class UserCreateSPINReqParser extends domain.vehicle.codec.ModelParser {
}
