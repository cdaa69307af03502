package domain.javasystem.v1.serializers;

public class ModemctrlRadioNetworkProviderInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
