package domain.javasystem.v1.serializers;

public class ModemctrlSimInfoInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
