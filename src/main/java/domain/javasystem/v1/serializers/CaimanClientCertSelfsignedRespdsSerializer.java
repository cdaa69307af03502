package domain.javasystem.v1.serializers;

public class CaimanClientCertSelfsignedRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
