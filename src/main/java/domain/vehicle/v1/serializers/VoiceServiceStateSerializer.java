package domain.vehicle.v1.serializers;

public class VoiceServiceStateSerializer extends domain.vehicle.codec.ModelSerializer {
}
