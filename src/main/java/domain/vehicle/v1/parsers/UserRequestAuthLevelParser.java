package domain.vehicle.v1.parsers;

public class UserRequestAuthLevelParser extends domain.vehicle.codec.ModelParser {
}
