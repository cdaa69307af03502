package domain.vehicle.v1.parsers;

public class UserNKeyVerificationFinalizeReqParser extends domain.vehicle.codec.ModelParser {
}
