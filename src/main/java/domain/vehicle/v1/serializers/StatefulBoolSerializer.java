package domain.vehicle.v1.serializers;

public class StatefulBoolSerializer extends domain.vehicle.codec.ModelSerializer {
}
