package domain.javasystem.v1.parsers;

public class ModemctrlRadioRegisterstateInddsParser extends domain.vehicle.codec.ModelParser {
}
