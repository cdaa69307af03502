package domain.javasystem.v1.parsers;

public class ModemctrlRadioOperatorInddsParser extends domain.vehicle.codec.ModelParser {
}
