package domain.vehicle.v1.parsers;

public class DiagnosticsResponseParser extends domain.vehicle.codec.ModelParser {
}
