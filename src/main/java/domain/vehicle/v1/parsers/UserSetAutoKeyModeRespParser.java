package domain.vehicle.v1.parsers;

public class UserSetAutoKeyModeRespParser extends domain.vehicle.codec.ModelParser {
}
