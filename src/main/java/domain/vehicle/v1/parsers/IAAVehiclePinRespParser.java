package domain.vehicle.v1.parsers;

public class IAAVehiclePinRespParser extends domain.vehicle.codec.ModelParser {
}
