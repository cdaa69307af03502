package domain.javasystem.v1.parsers;

public class CaimanActivationReqdsParser extends domain.vehicle.codec.ModelParser {
}
