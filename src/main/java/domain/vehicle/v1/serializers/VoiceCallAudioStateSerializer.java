package domain.vehicle.v1.serializers;

public class VoiceCallAudioStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
