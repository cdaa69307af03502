package domain.vehicle.v1.serializers;

public class ActivationStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
