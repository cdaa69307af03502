package domain.javasystem.v1.parsers;

public class CaimanVerifyClientCertReqdsParser extends domain.vehicle.codec.ModelParser {
}
