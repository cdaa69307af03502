package domain.vehicle.v1.serializers;

public class UserLoginWithPasswordRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
