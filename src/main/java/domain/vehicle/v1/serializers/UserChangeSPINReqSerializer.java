package domain.vehicle.v1.serializers;

public class UserChangeSPINReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
