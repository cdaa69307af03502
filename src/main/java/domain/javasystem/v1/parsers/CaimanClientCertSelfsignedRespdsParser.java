package domain.javasystem.v1.parsers;

public class CaimanClientCertSelfsignedRespdsParser extends domain.vehicle.codec.ModelParser {
}
