package domain.vehicle.v1.serializers;

public class PairingCodeSerializer extends domain.vehicle.codec.ModelSerializer {
}
