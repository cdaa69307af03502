package domain.javasystem.v1.serializers;

public class ModemctrlApnConfigGetSetRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
