package domain.javasystem.v1.parsers;

public class ModemctrlVoiceCallStateInddsParser extends domain.vehicle.codec.ModelParser {
}
