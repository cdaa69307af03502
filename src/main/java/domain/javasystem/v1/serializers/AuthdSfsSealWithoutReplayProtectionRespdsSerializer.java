package domain.javasystem.v1.serializers;

public class AuthdSfsSealWithoutReplayProtectionRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
