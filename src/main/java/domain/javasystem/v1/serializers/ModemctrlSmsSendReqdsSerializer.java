package domain.javasystem.v1.serializers;

public class ModemctrlSmsSendReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
