package domain.javasystem.v1.serializers;

public class PowermanGetState2RespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
