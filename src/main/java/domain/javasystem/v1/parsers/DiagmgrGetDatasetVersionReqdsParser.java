package domain.javasystem.v1.parsers;

public class DiagmgrGetDatasetVersionReqdsParser extends domain.vehicle.codec.ModelParser {
}
