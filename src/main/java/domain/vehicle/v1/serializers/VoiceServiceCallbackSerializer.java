package domain.vehicle.v1.serializers;

public class VoiceServiceCallbackSerializer extends domain.vehicle.codec.ModelSerializer {
}
