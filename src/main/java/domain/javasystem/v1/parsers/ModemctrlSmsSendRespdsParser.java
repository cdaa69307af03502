package domain.javasystem.v1.parsers;

public class ModemctrlSmsSendRespdsParser extends domain.vehicle.codec.ModelParser {
}
