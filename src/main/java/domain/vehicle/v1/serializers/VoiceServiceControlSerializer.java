package domain.vehicle.v1.serializers;

public class VoiceServiceControlSerializer extends domain.vehicle.codec.ModelSerializer {
}
