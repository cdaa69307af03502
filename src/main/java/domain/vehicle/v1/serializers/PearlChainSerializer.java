package domain.vehicle.v1.serializers;

public class PearlChainSerializer extends domain.vehicle.codec.ModelSerializer {
}
