package domain.vehicle.v1.serializers;

public class ModTestMessageSerializer extends domain.vehicle.codec.ModelSerializer {
}
