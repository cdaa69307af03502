package domain.javasystem.v1.serializers;

public class CaimanTruststoreTimestampRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
