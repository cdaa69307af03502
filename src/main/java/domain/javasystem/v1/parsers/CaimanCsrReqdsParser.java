package domain.javasystem.v1.parsers;

public class CaimanCsrReqdsParser extends domain.vehicle.codec.ModelParser {
}
