package domain.javasystem.v1.parsers;

public class ModemctrlDataStartCallRespdsParser extends domain.vehicle.codec.ModelParser {
}
