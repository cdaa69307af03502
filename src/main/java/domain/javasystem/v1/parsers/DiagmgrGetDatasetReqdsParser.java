package domain.javasystem.v1.parsers;

public class DiagmgrGetDatasetReqdsParser extends domain.vehicle.codec.ModelParser {
}
