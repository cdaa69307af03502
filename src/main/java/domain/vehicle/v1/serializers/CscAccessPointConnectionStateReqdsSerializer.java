package domain.vehicle.v1.serializers;

public class CscAccessPointConnectionStateReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
