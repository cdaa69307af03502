package domain.vehicle.v1.parsers;

public class StatefulInt64Parser extends domain.vehicle.codec.ModelParser {
}
