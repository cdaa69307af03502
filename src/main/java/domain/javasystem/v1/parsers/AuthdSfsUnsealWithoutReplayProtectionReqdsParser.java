package domain.javasystem.v1.parsers;

public class AuthdSfsUnsealWithoutReplayProtectionReqdsParser extends domain.vehicle.codec.ModelParser {
}
