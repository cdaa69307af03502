package domain.vehicle.v1.serializers;

public class EcuSerialNumberSerializer extends domain.vehicle.codec.ModelSerializer {
}
