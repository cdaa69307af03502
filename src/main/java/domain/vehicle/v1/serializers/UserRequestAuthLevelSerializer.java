package domain.vehicle.v1.serializers;

public class UserRequestAuthLevelSerializer extends domain.vehicle.codec.ModelSerializer {
}
