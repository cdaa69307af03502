package domain.vehicle.v1.serializers;

public class EcuSoftwareNameSerializer extends domain.vehicle.codec.ModelSerializer {
}
