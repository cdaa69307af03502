package domain.vehicle.v1.parsers;

public class ObdcDataGroupParser extends domain.vehicle.codec.ModelParser {
}
