package domain.javasystem.v1.serializers;

public class ModemctrlRadioServiceStateInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
