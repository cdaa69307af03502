package domain.javasystem.v1.parsers;

public class ModemctrlRadioNetworkProviderInddsParser extends domain.vehicle.codec.ModelParser {
}
