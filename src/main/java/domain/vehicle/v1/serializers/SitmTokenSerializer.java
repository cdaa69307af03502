package domain.vehicle.v1.serializers;

public class SitmTokenSerializer extends domain.vehicle.codec.ModelSerializer {
}
