package domain.vehicle.v1.serializers;

public class UserSetAutoKeyModeRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
