package domain.vehicle.v1.serializers;

public class KeyReferenceListSerializer extends domain.vehicle.codec.ModelSerializer {
}
