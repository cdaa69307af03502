package domain.javasystem.v1.parsers;

public class ModemctrlSetMbnCarrierInddsParser extends domain.vehicle.codec.ModelParser {
}
