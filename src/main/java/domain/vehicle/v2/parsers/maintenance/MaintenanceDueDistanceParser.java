package domain.vehicle.v2.parsers.maintenance;

public class MaintenanceDueDistanceParser extends domain.vehicle.codec.ModelParser {
}
