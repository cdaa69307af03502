package domain.javasystem.v1.parsers;

public class CaimanTruststoreUpdateJobRespdsParser extends domain.vehicle.codec.ModelParser {
}
