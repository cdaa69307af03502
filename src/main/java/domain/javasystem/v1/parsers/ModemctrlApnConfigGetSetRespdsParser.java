package domain.javasystem.v1.parsers;

public class ModemctrlApnConfigGetSetRespdsParser extends domain.vehicle.codec.ModelParser {
}
