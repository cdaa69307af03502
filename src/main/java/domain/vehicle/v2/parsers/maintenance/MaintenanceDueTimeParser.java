package domain.vehicle.v2.parsers.maintenance;

public class MaintenanceDueTimeParser extends domain.vehicle.codec.ModelParser {
}
