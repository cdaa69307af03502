package domain.javasystem.v1.parsers;

public class CaimanClientCertSignedReqdsParser extends domain.vehicle.codec.ModelParser {
}
