package domain.vehicle.v1.serializers;

public class UserGeneralStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
