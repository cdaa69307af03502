package domain.vehicle.v1.serializers;

public class NetworkServiceStatusAraSerializer extends domain.vehicle.codec.ModelSerializer {
}
