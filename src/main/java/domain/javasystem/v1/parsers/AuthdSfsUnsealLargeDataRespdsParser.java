package domain.javasystem.v1.parsers;

public class AuthdSfsUnsealLargeDataRespdsParser extends domain.vehicle.codec.ModelParser {
}
