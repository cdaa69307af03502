package domain.javasystem.v1.serializers;

public class CaimanClientCertDeleteRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
