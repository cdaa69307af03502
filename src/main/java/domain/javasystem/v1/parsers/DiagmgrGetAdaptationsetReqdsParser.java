package domain.javasystem.v1.parsers;

public class DiagmgrGetAdaptationsetReqdsParser extends domain.vehicle.codec.ModelParser {
}
