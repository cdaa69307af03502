package domain.vehicle.v1.parsers;

public class StatefulUInt32Parser extends domain.vehicle.codec.ModelParser {
}
