package domain.vehicle.v1.serializers;

public class VINSerializer extends domain.vehicle.codec.ModelSerializer {
}
