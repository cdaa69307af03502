package domain.vehicle.v1.serializers;

public class UserAddOfflineUserReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
