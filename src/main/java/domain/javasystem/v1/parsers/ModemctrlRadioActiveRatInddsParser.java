package domain.javasystem.v1.parsers;

public class ModemctrlRadioActiveRatInddsParser extends domain.vehicle.codec.ModelParser {
}
