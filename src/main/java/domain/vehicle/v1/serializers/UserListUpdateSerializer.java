package domain.vehicle.v1.serializers;

public class UserListUpdateSerializer extends domain.vehicle.codec.ModelSerializer {
}
