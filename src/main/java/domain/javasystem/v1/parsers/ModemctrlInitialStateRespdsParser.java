package domain.javasystem.v1.parsers;

public class ModemctrlInitialStateRespdsParser extends domain.vehicle.codec.ModelParser {
}
