package domain.vehicle.v1.serializers;

public class VoiceSessionControlSerializer extends domain.vehicle.codec.ModelSerializer {
}
