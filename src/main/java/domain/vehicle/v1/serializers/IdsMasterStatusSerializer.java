package domain.vehicle.v1.serializers;

public class IdsMasterStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
