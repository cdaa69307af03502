package domain.vehicle.v1.serializers;

public class BoolSerializer extends domain.vehicle.codec.ModelSerializer {
}
