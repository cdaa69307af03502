package domain.vehicle.v1.parsers;

public class CscUpdateTruststoreReqParser extends domain.vehicle.codec.ModelParser {
}
