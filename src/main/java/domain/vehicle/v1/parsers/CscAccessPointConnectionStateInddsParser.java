package domain.vehicle.v1.parsers;

public class CscAccessPointConnectionStateInddsParser extends domain.vehicle.codec.ModelParser {
}
