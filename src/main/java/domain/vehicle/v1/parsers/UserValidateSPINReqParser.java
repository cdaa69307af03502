package domain.vehicle.v1.parsers;

public class UserValidateSPINReqParser extends domain.vehicle.codec.ModelParser {
}
