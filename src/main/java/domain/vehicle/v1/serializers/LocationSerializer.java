package domain.vehicle.v1.serializers;

public class LocationSerializer extends domain.vehicle.codec.ModelSerializer {
}
