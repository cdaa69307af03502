package domain.javasystem.v1.parsers;

public class ModemctrlDataCallStateInddsParser extends domain.vehicle.codec.ModelParser {
}
