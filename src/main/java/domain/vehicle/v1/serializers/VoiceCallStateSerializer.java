package domain.vehicle.v1.serializers;

public class VoiceCallStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
