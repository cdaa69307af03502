package domain.javasystem.v1.parsers;

public class ModemctrlApnConfigSetReqdsParser extends domain.vehicle.codec.ModelParser {
}
