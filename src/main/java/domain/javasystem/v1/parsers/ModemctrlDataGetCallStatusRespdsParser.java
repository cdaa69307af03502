package domain.javasystem.v1.parsers;

public class ModemctrlDataGetCallStatusRespdsParser extends domain.vehicle.codec.ModelParser {
}
