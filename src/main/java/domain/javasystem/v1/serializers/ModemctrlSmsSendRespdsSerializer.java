package domain.javasystem.v1.serializers;

public class ModemctrlSmsSendRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
