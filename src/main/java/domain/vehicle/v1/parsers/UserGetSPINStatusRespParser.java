package domain.vehicle.v1.parsers;

public class UserGetSPINStatusRespParser extends domain.vehicle.codec.ModelParser {
}
