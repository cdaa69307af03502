package domain.javasystem.v1.serializers;

public class AuthdSfsUnsealWithoutReplayProtectionReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
