package domain.vehicle.v1.serializers;

public class UserChangeNicknameReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
