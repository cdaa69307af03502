package domain.vehicle.v1.parsers;

public class PairingCodeParser extends domain.vehicle.codec.ModelParser {
}
