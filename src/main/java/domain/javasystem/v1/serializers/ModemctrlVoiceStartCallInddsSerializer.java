package domain.javasystem.v1.serializers;

public class ModemctrlVoiceStartCallInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
