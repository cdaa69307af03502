package domain.vehicle.v1.serializers;

public class StatefulUInt32Serializer extends domain.vehicle.codec.ModelSerializer {
}
