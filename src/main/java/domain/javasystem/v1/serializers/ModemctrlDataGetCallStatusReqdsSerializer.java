package domain.javasystem.v1.serializers;

public class ModemctrlDataGetCallStatusReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
