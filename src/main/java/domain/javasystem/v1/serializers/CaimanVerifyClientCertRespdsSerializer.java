package domain.javasystem.v1.serializers;

public class CaimanVerifyClientCertRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
