package domain.javasystem.v1.parsers;

public class CaimanCsrRespdsParser extends domain.vehicle.codec.ModelParser {
}
