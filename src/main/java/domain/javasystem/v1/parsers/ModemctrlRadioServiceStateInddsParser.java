package domain.javasystem.v1.parsers;

public class ModemctrlRadioServiceStateInddsParser extends domain.vehicle.codec.ModelParser {
}
