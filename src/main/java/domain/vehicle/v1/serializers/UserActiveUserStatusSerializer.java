package domain.vehicle.v1.serializers;

public class UserActiveUserStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
