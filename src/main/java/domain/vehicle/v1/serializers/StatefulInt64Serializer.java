package domain.vehicle.v1.serializers;

public class StatefulInt64Serializer extends domain.vehicle.codec.ModelSerializer {
}
