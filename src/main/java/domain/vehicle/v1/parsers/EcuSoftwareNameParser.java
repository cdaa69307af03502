package domain.vehicle.v1.parsers;

public class EcuSoftwareNameParser extends domain.vehicle.codec.ModelParser {
}
