package domain.javasystem.v1.parsers;

public class CaimanClientCertDeleteRespdsParser extends domain.vehicle.codec.ModelParser {
}
