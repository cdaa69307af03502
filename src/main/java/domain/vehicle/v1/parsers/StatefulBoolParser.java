package domain.vehicle.v1.parsers;

public class StatefulBoolParser extends domain.vehicle.codec.ModelParser {
}
