package domain.vehicle.v1.parsers;

public class UserNKeyVerificationChallengeRespParser extends domain.vehicle.codec.ModelParser {
}
