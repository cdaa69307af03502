package domain.javasystem.v1.serializers;

public class CaimanSetCaCertRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
