package domain.vehicle.v1.serializers;

public class UserGetSPINStatusRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
