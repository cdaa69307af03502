package domain.vehicle.v1.serializers;

public class UserElementSerializer extends domain.vehicle.codec.ModelSerializer {
}
