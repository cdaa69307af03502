package domain.javasystem.v1.parsers;

public class ModemctrlVoiceStartCallInddsParser extends domain.vehicle.codec.ModelParser {
}
