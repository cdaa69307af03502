package domain.javasystem.v1.parsers;

public class AuthdSfsSealWithoutReplayProtectionRespdsParser extends domain.vehicle.codec.ModelParser {
}
