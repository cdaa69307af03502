package domain.javasystem.v1.parsers;

public class CaimanTruststoreUpdateJobReqdsParser extends domain.vehicle.codec.ModelParser {
}
