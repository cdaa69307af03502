package domain.vehicle.v1.serializers;

public class UserActiveUserChangedSerializer extends domain.vehicle.codec.ModelSerializer {
}
