package domain.vehicle.v1.parsers;

public class EcuSerialNumberParser extends domain.vehicle.codec.ModelParser {
}
