package domain.vehicle.v1.parsers;

public class UserCurrentAuthLevelParser extends domain.vehicle.codec.ModelParser {
}
