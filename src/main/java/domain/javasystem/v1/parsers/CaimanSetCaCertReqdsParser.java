package domain.javasystem.v1.parsers;

public class CaimanSetCaCertReqdsParser extends domain.vehicle.codec.ModelParser {
}
