package domain.vehicle.v1.parsers;

public class UserValidateSPINRespParser extends domain.vehicle.codec.ModelParser {
}
