package domain.javasystem.v1.serializers;

public class EthermanNetStatusGetRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
