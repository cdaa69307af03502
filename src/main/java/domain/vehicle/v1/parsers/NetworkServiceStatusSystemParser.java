package domain.vehicle.v1.parsers;

public class NetworkServiceStatusSystemParser extends domain.vehicle.codec.ModelParser {
}
