package domain.vehicle.v1.parsers;

public class NetworkManagementStatusParser extends domain.vehicle.codec.ModelParser {
}
