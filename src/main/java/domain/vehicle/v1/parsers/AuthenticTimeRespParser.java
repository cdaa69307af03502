package domain.vehicle.v1.parsers;

public class AuthenticTimeRespParser extends domain.vehicle.codec.ModelParser {
}
