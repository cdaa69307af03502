package domain.vehicle.v1.serializers;

public class OruStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
