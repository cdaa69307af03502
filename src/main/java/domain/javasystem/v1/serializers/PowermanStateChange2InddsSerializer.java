package domain.javasystem.v1.serializers;

public class PowermanStateChange2InddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
