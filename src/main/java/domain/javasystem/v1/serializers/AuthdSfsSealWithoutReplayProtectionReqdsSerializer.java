package domain.javasystem.v1.serializers;

public class AuthdSfsSealWithoutReplayProtectionReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
