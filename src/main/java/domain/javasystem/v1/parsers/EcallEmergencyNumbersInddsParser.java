package domain.javasystem.v1.parsers;

public class EcallEmergencyNumbersInddsParser extends domain.vehicle.codec.ModelParser {
}
