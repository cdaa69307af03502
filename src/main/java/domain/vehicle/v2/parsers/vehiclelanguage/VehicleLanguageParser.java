package domain.vehicle.v2.parsers.vehiclelanguage;

public class VehicleLanguageParser extends domain.vehicle.codec.ModelParser {
}
