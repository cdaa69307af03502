package domain.javasystem.v1.parsers;

public class ModemctrlDataStopCallReqdsParser extends domain.vehicle.codec.ModelParser {
}
