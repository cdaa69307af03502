package domain.vehicle.v1.serializers;

public class SocksWanConfigurationSerializer extends domain.vehicle.codec.ModelSerializer {
}
