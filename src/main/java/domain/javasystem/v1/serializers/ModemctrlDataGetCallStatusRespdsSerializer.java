package domain.javasystem.v1.serializers;

public class ModemctrlDataGetCallStatusRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
