package domain.javasystem.v1.parsers;

public class CaimanTruststoreTimestampRespdsParser extends domain.vehicle.codec.ModelParser {
}
