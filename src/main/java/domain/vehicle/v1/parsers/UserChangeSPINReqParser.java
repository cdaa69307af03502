package domain.vehicle.v1.parsers;

public class UserChangeSPINReqParser extends domain.vehicle.codec.ModelParser {
}
