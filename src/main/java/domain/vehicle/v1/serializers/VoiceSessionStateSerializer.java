package domain.vehicle.v1.serializers;

public class VoiceSessionStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
