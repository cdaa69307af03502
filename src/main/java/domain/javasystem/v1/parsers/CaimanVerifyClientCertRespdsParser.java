package domain.javasystem.v1.parsers;

public class CaimanVerifyClientCertRespdsParser extends domain.vehicle.codec.ModelParser {
}
