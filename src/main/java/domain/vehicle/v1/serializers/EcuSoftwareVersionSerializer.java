package domain.vehicle.v1.serializers;

public class EcuSoftwareVersionSerializer extends domain.vehicle.codec.ModelSerializer {
}
