package domain.javasystem.v1.serializers;

public class CaimanClientCertSignedReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
