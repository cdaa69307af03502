package domain.vehicle.v1.serializers;

public class UserAssignKeyToUserReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
