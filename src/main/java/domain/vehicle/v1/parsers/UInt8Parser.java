package domain.vehicle.v1.parsers;

public class UInt8Parser extends domain.vehicle.codec.ModelParser {
}
