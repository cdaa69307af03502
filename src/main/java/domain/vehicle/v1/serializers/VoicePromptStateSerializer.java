package domain.vehicle.v1.serializers;

public class VoicePromptStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
