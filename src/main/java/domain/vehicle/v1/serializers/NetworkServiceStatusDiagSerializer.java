package domain.vehicle.v1.serializers;

public class NetworkServiceStatusDiagSerializer extends domain.vehicle.codec.ModelSerializer {
}
