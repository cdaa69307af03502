package domain.vehicle.v1.serializers;

public class CscAccessPointConnectionStateInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
