package domain.vehicle.v1.parsers;

public class AuthenticTimeReqParser extends domain.vehicle.codec.ModelParser {
}
