package domain.javasystem.v1.serializers;

public class EthermanNetStatusInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
