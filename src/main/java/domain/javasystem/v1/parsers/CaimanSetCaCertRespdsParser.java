package domain.javasystem.v1.parsers;

public class CaimanSetCaCertRespdsParser extends domain.vehicle.codec.ModelParser {
}
