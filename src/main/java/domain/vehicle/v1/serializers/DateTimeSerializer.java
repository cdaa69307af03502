package domain.vehicle.v1.serializers;

public class DateTimeSerializer extends domain.vehicle.codec.ModelSerializer {
}
