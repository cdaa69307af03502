package domain.vehicle.v1.parsers;

public class UInt16Parser extends domain.vehicle.codec.ModelParser {
}
