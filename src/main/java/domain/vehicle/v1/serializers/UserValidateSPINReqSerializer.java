package domain.vehicle.v1.serializers;

public class UserValidateSPINReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
