package domain.javasystem.v1.serializers;

public class ModemctrlDataStopCallReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
