package domain.javasystem.v1.parsers;

public class ModemctrlSmsReceivedInddsParser extends domain.vehicle.codec.ModelParser {
}
