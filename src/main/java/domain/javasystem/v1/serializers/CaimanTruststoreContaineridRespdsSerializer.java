package domain.javasystem.v1.serializers;

public class CaimanTruststoreContaineridRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
