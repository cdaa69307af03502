package domain.javasystem.v1.parsers;

public class ModemctrlSmsSendReqdsParser extends domain.vehicle.codec.ModelParser {
}
