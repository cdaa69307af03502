package domain.vehicle.v1.parsers;

public class UserAssignKeyToUserReqParser extends domain.vehicle.codec.ModelParser {
}
