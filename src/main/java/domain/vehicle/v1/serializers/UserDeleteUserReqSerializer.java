package domain.vehicle.v1.serializers;

public class UserDeleteUserReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
