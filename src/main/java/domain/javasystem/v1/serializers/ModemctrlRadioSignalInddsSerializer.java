package domain.javasystem.v1.serializers;

public class ModemctrlRadioSignalInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
