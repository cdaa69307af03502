package domain.javasystem.v1.serializers;

public class CaimanCsrRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
