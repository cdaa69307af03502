package domain.javasystem.v1.serializers;

public class AuthdSfsUnsealWithoutReplayProtectionRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
