package domain.vehicle.v1.parsers;

public class StatefulUInt16Parser extends domain.vehicle.codec.ModelParser {
}
