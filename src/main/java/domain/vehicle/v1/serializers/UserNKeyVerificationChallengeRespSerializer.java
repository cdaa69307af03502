package domain.vehicle.v1.serializers;

public class UserNKeyVerificationChallengeRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
