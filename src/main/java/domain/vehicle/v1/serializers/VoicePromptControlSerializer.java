package domain.vehicle.v1.serializers;

public class VoicePromptControlSerializer extends domain.vehicle.codec.ModelSerializer {
}
