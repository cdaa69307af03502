package domain.vehicle.v1.parsers;

public class ObdcDataGroupDatagramParser extends domain.vehicle.codec.ModelParser {
}
