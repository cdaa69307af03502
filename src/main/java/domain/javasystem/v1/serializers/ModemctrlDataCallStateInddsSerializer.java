package domain.javasystem.v1.serializers;

public class ModemctrlDataCallStateInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
