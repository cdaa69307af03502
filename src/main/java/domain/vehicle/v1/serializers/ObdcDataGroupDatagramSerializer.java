package domain.vehicle.v1.serializers;

public class ObdcDataGroupDatagramSerializer extends domain.vehicle.codec.ModelSerializer {
}
