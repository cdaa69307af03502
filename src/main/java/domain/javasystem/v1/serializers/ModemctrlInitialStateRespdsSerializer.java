package domain.javasystem.v1.serializers;

public class ModemctrlInitialStateRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
