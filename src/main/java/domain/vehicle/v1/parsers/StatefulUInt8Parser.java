package domain.vehicle.v1.parsers;

public class StatefulUInt8Parser extends domain.vehicle.codec.ModelParser {
}
