package domain.vehicle.v1.serializers;

public class UserPrimaryUserInfoSerializer extends domain.vehicle.codec.ModelSerializer {
}
