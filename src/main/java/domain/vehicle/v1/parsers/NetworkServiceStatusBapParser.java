package domain.vehicle.v1.parsers;

public class NetworkServiceStatusBapParser extends domain.vehicle.codec.ModelParser {
}
