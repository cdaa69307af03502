package domain.javasystem.v1.parsers;

public class ModemctrlDataStopCallRespdsParser extends domain.vehicle.codec.ModelParser {
}
