package domain.javasystem.v1.parsers;

public class EthermanNetStatusGetRespdsParser extends domain.vehicle.codec.ModelParser {
}
