package domain.vehicle.v1.parsers;

public class VehiclePinParser extends domain.vehicle.codec.ModelParser {
}
