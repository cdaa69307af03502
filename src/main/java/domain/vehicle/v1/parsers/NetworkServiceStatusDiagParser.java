package domain.vehicle.v1.parsers;

public class NetworkServiceStatusDiagParser extends domain.vehicle.codec.ModelParser {
}
