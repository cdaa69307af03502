package domain.javasystem.v1.parsers;

public class AuthdSfsUnsealWithoutReplayProtectionRespdsParser extends domain.vehicle.codec.ModelParser {
}
