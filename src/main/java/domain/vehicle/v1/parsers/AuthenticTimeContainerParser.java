package domain.vehicle.v1.parsers;

public class AuthenticTimeContainerParser extends domain.vehicle.codec.ModelParser {
}
