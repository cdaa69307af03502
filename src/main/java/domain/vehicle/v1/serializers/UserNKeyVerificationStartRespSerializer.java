package domain.vehicle.v1.serializers;

public class UserNKeyVerificationStartRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
