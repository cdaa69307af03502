package domain.javasystem.v1.serializers;

public class CaimanTruststoreUpdateJobRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
