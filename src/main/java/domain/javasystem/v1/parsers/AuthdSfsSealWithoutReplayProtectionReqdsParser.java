package domain.javasystem.v1.parsers;

public class AuthdSfsSealWithoutReplayProtectionReqdsParser extends domain.vehicle.codec.ModelParser {
}
