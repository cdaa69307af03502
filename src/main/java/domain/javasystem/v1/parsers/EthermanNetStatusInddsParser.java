package domain.javasystem.v1.parsers;

public class EthermanNetStatusInddsParser extends domain.vehicle.codec.ModelParser {
}
