package domain.vehicle.v1.serializers;

public class VoiceServiceActivationStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
