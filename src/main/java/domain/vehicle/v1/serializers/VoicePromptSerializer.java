package domain.vehicle.v1.serializers;

public class VoicePromptSerializer extends domain.vehicle.codec.ModelSerializer {
}
