package domain.vehicle.v1.parsers;

public class ModTestMessageParser extends domain.vehicle.codec.ModelParser {
}
