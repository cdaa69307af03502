package domain.javasystem.v1.serializers;

public class CaimanVerifyClientCertReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
