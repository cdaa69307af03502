package domain.vehicle.v1.parsers;

public class UserSetSecurityModeReqParser extends domain.vehicle.codec.ModelParser {
}
