package domain.javasystem.v1.serializers;

public class ModemctrlRadioActiveRatInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
