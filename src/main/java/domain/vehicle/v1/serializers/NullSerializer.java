package domain.vehicle.v1.serializers;

public class NullSerializer extends domain.vehicle.codec.ModelSerializer {
}
