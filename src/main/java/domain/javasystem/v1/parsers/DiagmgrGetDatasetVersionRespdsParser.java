package domain.javasystem.v1.parsers;

public class DiagmgrGetDatasetVersionRespdsParser extends domain.vehicle.codec.ModelParser {
}
