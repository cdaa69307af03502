package domain.vehicle.v1.serializers;

public class EcuPartNumberSerializer extends domain.vehicle.codec.ModelSerializer {
}
