package domain.vehicle.v1.serializers;

public class CcOperationIdListSerializer extends domain.vehicle.codec.ModelSerializer {
}
