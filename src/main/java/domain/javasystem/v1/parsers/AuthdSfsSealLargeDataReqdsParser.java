package domain.javasystem.v1.parsers;

public class AuthdSfsSealLargeDataReqdsParser extends domain.vehicle.codec.ModelParser {
}
