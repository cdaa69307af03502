package domain.vehicle.v1.parsers;

public class NetworkServiceStatusAraParser extends domain.vehicle.codec.ModelParser {
}
