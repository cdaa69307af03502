package domain.vehicle.v1.serializers;

public class UserCreateSPINReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
