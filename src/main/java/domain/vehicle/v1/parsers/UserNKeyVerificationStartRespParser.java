package domain.vehicle.v1.parsers;

public class UserNKeyVerificationStartRespParser extends domain.vehicle.codec.ModelParser {
}
