package domain.vehicle.v1.serializers;

public class ObdcDataGroupSerializer extends domain.vehicle.codec.ModelSerializer {
}
