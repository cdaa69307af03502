package domain.vehicle.v1.parsers;

public class UInt32Parser extends domain.vehicle.codec.ModelParser {
}
