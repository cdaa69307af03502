package domain.javasystem.v1.serializers;

public class CaimanClientCertChainRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
