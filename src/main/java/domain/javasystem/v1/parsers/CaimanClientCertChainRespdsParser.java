package domain.javasystem.v1.parsers;

public class CaimanClientCertChainRespdsParser extends domain.vehicle.codec.ModelParser {
}
