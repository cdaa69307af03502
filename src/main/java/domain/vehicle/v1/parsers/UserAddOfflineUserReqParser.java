package domain.vehicle.v1.parsers;

public class UserAddOfflineUserReqParser extends domain.vehicle.codec.ModelParser {
}
