package domain.vehicle.v1.parsers;

public class ServiceListParser extends domain.vehicle.codec.ModelParser {
}
