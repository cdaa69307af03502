package domain.javasystem.v1.serializers;

public class ModemctrlDataStopCallRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
