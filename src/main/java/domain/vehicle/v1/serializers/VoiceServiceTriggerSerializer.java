package domain.vehicle.v1.serializers;

public class VoiceServiceTriggerSerializer extends domain.vehicle.codec.ModelSerializer {
}
