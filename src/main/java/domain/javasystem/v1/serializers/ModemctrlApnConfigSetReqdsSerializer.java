package domain.javasystem.v1.serializers;

public class ModemctrlApnConfigSetReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
