package domain.vehicle.v1.parsers;

public class CscAccessPointConnectionStateReqdsParser extends domain.vehicle.codec.ModelParser {
}
