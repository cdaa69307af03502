package domain.vehicle.v1.serializers;

public class TimeSerializer extends domain.vehicle.codec.ModelSerializer {
}
