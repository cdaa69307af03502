package domain.javasystem.v1.serializers;

public class ModemctrlRadioRegisterstateInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
