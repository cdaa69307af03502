package domain.javasystem.v1.serializers;

public class ModemctrlDataStartCallRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
