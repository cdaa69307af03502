package domain.vehicle.v1.parsers;

public class KeyReferenceListParser extends domain.vehicle.codec.ModelParser {
}
