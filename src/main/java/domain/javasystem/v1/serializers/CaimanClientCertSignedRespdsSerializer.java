package domain.javasystem.v1.serializers;

public class CaimanClientCertSignedRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
