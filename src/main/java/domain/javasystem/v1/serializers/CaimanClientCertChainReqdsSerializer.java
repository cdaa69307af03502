package domain.javasystem.v1.serializers;

public class CaimanClientCertChainReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
