package domain.vehicle.v1.serializers;

public class StatefulUInt16Serializer extends domain.vehicle.codec.ModelSerializer {
}
