package domain.javasystem.v1.serializers;

public class ModemctrlRadioOperatorInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
