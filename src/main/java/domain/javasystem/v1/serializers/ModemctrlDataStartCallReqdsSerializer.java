package domain.javasystem.v1.serializers;

public class ModemctrlDataStartCallReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
