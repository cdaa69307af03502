package domain.javasystem.v1.parsers;

public class ModemctrlDataGetCallStatusReqdsParser extends domain.vehicle.codec.ModelParser {
}
