package domain.vehicle.v1.serializers;

public class ByteArraySerializer extends domain.vehicle.codec.ModelSerializer {
}
