package domain.vehicle.v1.serializers;

public class ServiceListSerializer extends domain.vehicle.codec.ModelSerializer {
}
