package domain.vehicle.v1.serializers;

public class NetworkServiceStatusBapSerializer extends domain.vehicle.codec.ModelSerializer {
}
