package domain.vehicle.v1.parsers;

public class ByteArrayParser extends domain.vehicle.codec.ModelParser {
}
