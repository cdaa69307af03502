package domain.vehicle.v1.serializers;

public class UserChangeUserReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
