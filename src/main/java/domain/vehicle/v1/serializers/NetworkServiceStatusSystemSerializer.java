package domain.vehicle.v1.serializers;

public class NetworkServiceStatusSystemSerializer extends domain.vehicle.codec.ModelSerializer {
}
