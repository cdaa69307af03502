package domain.vehicle.v1.serializers;

public class UserNKeyVerificationFinalizeReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
