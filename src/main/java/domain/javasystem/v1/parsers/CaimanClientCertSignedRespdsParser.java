package domain.javasystem.v1.parsers;

public class CaimanClientCertSignedRespdsParser extends domain.vehicle.codec.ModelParser {
}
