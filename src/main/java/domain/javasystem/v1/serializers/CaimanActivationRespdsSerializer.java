package domain.javasystem.v1.serializers;

public class CaimanActivationRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
