package domain.vehicle.v1.serializers;

public class UserIndentifiedUserChangedSerializer extends domain.vehicle.codec.ModelSerializer {
}
