package domain.vehicle.v1.serializers;

public class SitmTokenRequestSerializer extends domain.vehicle.codec.ModelSerializer {
}
