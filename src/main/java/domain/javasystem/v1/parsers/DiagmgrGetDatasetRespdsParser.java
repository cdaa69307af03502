package domain.javasystem.v1.parsers;

public class DiagmgrGetDatasetRespdsParser extends domain.vehicle.codec.ModelParser {
}
