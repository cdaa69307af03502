package domain.javasystem.v1.parsers;

public class CaimanClientCertChainReqdsParser extends domain.vehicle.codec.ModelParser {
}
