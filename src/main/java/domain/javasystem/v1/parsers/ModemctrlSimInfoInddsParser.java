package domain.javasystem.v1.parsers;

public class ModemctrlSimInfoInddsParser extends domain.vehicle.codec.ModelParser {
}
