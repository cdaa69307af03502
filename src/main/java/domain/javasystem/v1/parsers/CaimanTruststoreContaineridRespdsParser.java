package domain.javasystem.v1.parsers;

public class CaimanTruststoreContaineridRespdsParser extends domain.vehicle.codec.ModelParser {
}
