package domain.vehicle.v1.serializers;

public class VoiceCallControlSerializer extends domain.vehicle.codec.ModelSerializer {
}
