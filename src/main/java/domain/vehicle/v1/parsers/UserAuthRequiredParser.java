package domain.vehicle.v1.parsers;

public class UserAuthRequiredParser extends domain.vehicle.codec.ModelParser {
}
