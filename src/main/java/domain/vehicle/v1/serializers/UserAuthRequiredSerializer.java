package domain.vehicle.v1.serializers;

public class UserAuthRequiredSerializer extends domain.vehicle.codec.ModelSerializer {
}
