package domain.vehicle.v1.serializers;

public class UInt32Serializer extends domain.vehicle.codec.ModelSerializer {
}
