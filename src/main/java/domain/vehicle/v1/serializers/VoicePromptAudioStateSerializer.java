package domain.vehicle.v1.serializers;

public class VoicePromptAudioStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
