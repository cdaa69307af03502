package domain.vehicle.v1.parsers;

public class UserCommonRespDataParser extends domain.vehicle.codec.ModelParser {
}
