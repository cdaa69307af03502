package domain.vehicle.v1.serializers;

public class UserSetSecurityModeReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
