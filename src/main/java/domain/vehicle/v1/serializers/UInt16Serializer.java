package domain.vehicle.v1.serializers;

public class UInt16Serializer extends domain.vehicle.codec.ModelSerializer {
}
