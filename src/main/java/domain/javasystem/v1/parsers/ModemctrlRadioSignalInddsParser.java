package domain.javasystem.v1.parsers;

public class ModemctrlRadioSignalInddsParser extends domain.vehicle.codec.ModelParser {
}
