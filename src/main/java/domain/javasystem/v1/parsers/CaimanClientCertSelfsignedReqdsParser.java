package domain.javasystem.v1.parsers;

public class CaimanClientCertSelfsignedReqdsParser extends domain.vehicle.codec.ModelParser {
}
