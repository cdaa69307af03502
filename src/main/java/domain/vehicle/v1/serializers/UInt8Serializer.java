package domain.vehicle.v1.serializers;

public class UInt8Serializer extends domain.vehicle.codec.ModelSerializer {
}
