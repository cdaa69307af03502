package domain.vehicle.v1.serializers;

public class UserCommonRespDataSerializer extends domain.vehicle.codec.ModelSerializer {
}
