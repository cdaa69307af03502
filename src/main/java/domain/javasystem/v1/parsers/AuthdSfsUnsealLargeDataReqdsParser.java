package domain.javasystem.v1.parsers;

public class AuthdSfsUnsealLargeDataReqdsParser extends domain.vehicle.codec.ModelParser {
}
