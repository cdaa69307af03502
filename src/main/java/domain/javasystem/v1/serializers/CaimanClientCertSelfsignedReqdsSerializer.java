package domain.javasystem.v1.serializers;

public class CaimanClientCertSelfsignedReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
