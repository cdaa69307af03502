package domain.vehicle.v1.parsers;

public class SocksWanConfigurationParser extends domain.vehicle.codec.ModelParser {
}
