package domain.vehicle.v2.serializers.ecucapability;

public class EcuCapabilitySerializer extends domain.vehicle.codec.ModelSerializer {
}
