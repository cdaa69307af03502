package domain.vehicle.v1.serializers;

public class CscUpdateTruststoreReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
