package domain.javasystem.v1.parsers;

public class ModemctrlDataStartCallReqdsParser extends domain.vehicle.codec.ModelParser {
}
