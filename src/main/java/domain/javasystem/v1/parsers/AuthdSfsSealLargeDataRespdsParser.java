package domain.javasystem.v1.parsers;

public class AuthdSfsSealLargeDataRespdsParser extends domain.vehicle.codec.ModelParser {
}
