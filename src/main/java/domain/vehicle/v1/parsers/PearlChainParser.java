package domain.vehicle.v1.parsers;

public class PearlChainParser extends domain.vehicle.codec.ModelParser {
}
