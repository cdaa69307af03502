package domain.vehicle.v1.serializers;

public class DTCStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
