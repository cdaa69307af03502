package domain.vehicle.v1.serializers;

public class StatefulUInt8Serializer extends domain.vehicle.codec.ModelSerializer {
}
