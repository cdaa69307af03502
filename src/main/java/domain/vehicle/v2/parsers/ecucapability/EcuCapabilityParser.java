package domain.vehicle.v2.parsers.ecucapability;

public class EcuCapabilityParser extends domain.vehicle.codec.ModelParser {
}
