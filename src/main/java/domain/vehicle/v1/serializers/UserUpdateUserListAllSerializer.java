package domain.vehicle.v1.serializers;

public class UserUpdateUserListAllSerializer extends domain.vehicle.codec.ModelSerializer {
}
