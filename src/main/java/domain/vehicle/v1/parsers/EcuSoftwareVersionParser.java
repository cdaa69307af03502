package domain.vehicle.v1.parsers;

public class EcuSoftwareVersionParser extends domain.vehicle.codec.ModelParser {
}
