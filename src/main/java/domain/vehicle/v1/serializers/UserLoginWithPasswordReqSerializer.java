package domain.vehicle.v1.serializers;

public class UserLoginWithPasswordReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
