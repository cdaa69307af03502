package domain.vehicle.v1.serializers;

public class UserValidateSPINRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
