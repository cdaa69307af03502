package domain.javasystem.v1.serializers;

public class ModemctrlVoiceCallStateInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
